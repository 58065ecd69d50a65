// Replaces OpenCV's Android Utils, which the desktop OpenCV jar lacks: copies pixels between
// an ARGB_8888 Bitmap and a Mat (RGBA from a bitmap; grey, RGB or RGBA to a bitmap).
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
	public static void bitmapToMat(Bitmap bmp, Mat mat) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] data = new byte[4 * w * h];
		for (int i = 0; i < pixels.length; i++) {
			data[4 * i] = (byte) Color.red(pixels[i]);
			data[4 * i + 1] = (byte) Color.green(pixels[i]);
			data[4 * i + 2] = (byte) Color.blue(pixels[i]);
			data[4 * i + 3] = (byte) Color.alpha(pixels[i]);
		}
		mat.create(h, w, CvType.CV_8UC4);
		mat.put(0, 0, data);
	}

	/**
	 * No size check; OpenCV throws when mat and bitmap sizes differ.
	 */
	public static void matToBitmap(Mat mat, Bitmap bmp) {
		int w = mat.cols(), h = mat.rows(), c = mat.channels();
		byte[] data = new byte[c * w * h];
		mat.get(0, 0, data);
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++) {
			int r = data[c * i] & 0xff;
			int g = c < 3 ? r : data[c * i + 1] & 0xff;
			int b = c < 3 ? r : data[c * i + 2] & 0xff;
			int a = c == 4 ? data[c * i + 3] & 0xff : 255;
			pixels[i] = Color.argb(a, r, g, b);
		}
		bmp.setPixels(pixels, 0, w, 0, 0, w, h);
	}
}
