// Replaces tess-two's Leptonica Pix: an image as 8-bit RGB rows, handed to TessBaseAPI.setImage.
package com.googlecode.leptonica.android;

public class Pix {
	private byte[] data;
	private final int width;
	private final int height;

	Pix(byte[] data, int width, int height) {
		this.data = data;
		this.width = width;
		this.height = height;
	}

	public byte[] getData() {
		return data;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	// Leptonica's image is native and freed here; this one's bytes are let go to the collector.
	public void recycle() {
		data = null;
	}
}
