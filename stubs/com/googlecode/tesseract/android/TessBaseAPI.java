// Replaces tess-two's TessBaseAPI, whose native libraries are built for Android only:
// the members the app calls, handed on to Tesseract 5 through Tess4J's TessAPI.
package com.googlecode.tesseract.android;

import com.googlecode.leptonica.android.Pix;
import com.sun.jna.Pointer;

import java.io.File;
import java.nio.ByteBuffer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

public class TessBaseAPI {
	private static final TessAPI api = TessAPI.INSTANCE;
	private final ITessAPI.TessBaseAPI handle = api.TessBaseAPICreate();

	// datapath is the parent of the tessdata folder, which is the one Tesseract 5 wants.
	// Mode 0, tess-two's own engine, is Tesseract 5's default engine here.
	public boolean init(String datapath, String language, int ocrEngineMode) {
		int mode = ocrEngineMode == 0 ? ITessAPI.TessOcrEngineMode.OEM_DEFAULT : ocrEngineMode;
		return api.TessBaseAPIInit2(handle, new File(datapath, "tessdata").getPath(), language, mode) == 0;
	}

	public void setPageSegMode(int mode) {
		api.TessBaseAPISetPageSegMode(handle, mode);
	}

	public boolean setVariable(String var, String value) {
		return api.TessBaseAPISetVariable(handle, var, value) != 0;
	}

	public void setImage(Pix pix) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(pix.getData().length);
		buffer.put(pix.getData()).flip();
		api.TessBaseAPISetImage(handle, buffer, pix.getWidth(), pix.getHeight(), 3, 3 * pix.getWidth());
	}

	public String getUTF8Text() {
		Pointer text = api.TessBaseAPIGetUTF8Text(handle);
		if (text == null)
			return "";
		String result = text.getString(0, "UTF-8").trim();
		api.TessDeleteText(text);
		return result;
	}

	public int meanConfidence() {
		return api.TessBaseAPIMeanTextConf(handle);
	}

	public void clear() {
		api.TessBaseAPIClear(handle);
	}
}
