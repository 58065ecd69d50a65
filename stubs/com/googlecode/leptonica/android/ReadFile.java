// Replaces tess-two's Leptonica ReadFile: reads an Android Bitmap into a Pix of RGB bytes.
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

public class ReadFile {
	public static Pix readBitmap(Bitmap bmp) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] data = new byte[3 * w * h];
		for (int i = 0; i < pixels.length; i++) {
			data[3 * i] = (byte) (pixels[i] >> 16);
			data[3 * i + 1] = (byte) (pixels[i] >> 8);
			data[3 * i + 2] = (byte) pixels[i];
		}
		return new Pix(data, w, h);
	}
}
