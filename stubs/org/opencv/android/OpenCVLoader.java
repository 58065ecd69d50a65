// Replaces OpenCV's Android loader: loads the natives that the desktop OpenCV jar carries.
package org.opencv.android;

public class OpenCVLoader {
	public static boolean initDebug() {
		try {
			nu.pattern.OpenCV.loadLocally();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
