package jjy.boggle.camera.cheat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;

// Board photos and camera frames made for the tests and the start command: light dice with dark
// capital letters in an n by n grid on a darker tray, with the noise of a photo.
class Boards {
	static Mat board(String letters, int n, int width, int height) {
		Mat img = new Mat(height, width, CvType.CV_8UC3, new Scalar(60, 55, 50));
		// The dice cover 70% of the shorter side: 480 high with n = 4 gives 84 px a die.
		double pitch = Math.min(width, height) * 0.7 / n;
		double left = (width - n * pitch) / 2, top = (height - n * pitch) / 2;
		for (int row = 0; row < n; row++)
			for (int col = 0; col < n; col++) {
				// Each die is inset 10% of the pitch on every side, leaving an 80% square.
				Point corner = new Point(left + col * pitch + pitch * 0.1, top + row * pitch + pitch * 0.1);
				Imgproc.rectangle(img, corner, new Point(corner.x + pitch * 0.8, corner.y + pitch * 0.8),
						new Scalar(215, 220, 225), -1);
				// letters holds one character a die, row by row, and needs at least n * n of them.
				String letter = letters.substring(row * n + col, row * n + col + 1);
				double scale = pitch / 45;
				int thickness = (int) Math.round(pitch / 14);
				Size text = Imgproc.getTextSize(letter, Imgproc.FONT_HERSHEY_DUPLEX, scale, thickness, null);
				Imgproc.putText(img, letter, new Point(left + (col + 0.5) * pitch - text.width / 2,
						top + (row + 0.5) * pitch + text.height / 2), Imgproc.FONT_HERSHEY_DUPLEX, scale,
						new Scalar(30, 30, 30), thickness);
			}
		// A fixed seed gives every board the same noise, so test runs repeat.
		Core.setRNGSeed(1);
		Mat noise = new Mat(img.size(), img.type());
		Core.randu(noise, 0, 30);
		// Adding 8-bit images saturates at 255 rather than wrapping.
		Core.add(img, noise, img);
		Imgproc.GaussianBlur(img, img, new Size(3, 3), 0);
		return img;
	}

	// A BGR image as the NV21 bytes of a preview frame of its size.
	static byte[] nv21(Mat bgr) {
		Mat yuv = new Mat();
		Imgproc.cvtColor(bgr, yuv, Imgproc.COLOR_BGR2YUV_I420);
		byte[] i420 = new byte[(int) yuv.total()];
		yuv.get(0, 0, i420);
		// y luma bytes and q bytes for each chroma plane; width and height must be even. 640 by
		// 480 gives 307200 and 76800.
		int y = bgr.rows() * bgr.cols(), q = y / 4;
		byte[] nv21 = Arrays.copyOf(i420, y + 2 * q);
		for (int i = 0; i < q; i++) {
			// NV21 interleaves V before U, while I420 holds the whole U plane and then the V
			// plane.
			nv21[y + 2 * i] = i420[y + q + i];
			nv21[y + 2 * i + 1] = i420[y + i];
		}
		return nv21;
	}

	// Runs the main looper until done holds, while background tasks work.
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Gives up after 1200 rounds of 50 ms, about a minute, without failing.
		for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// Loads the OCR engine and the dictionary as the app does, unless they are loaded.
	static void loaded() throws InterruptedException {
		new Processing().init(Robolectric.buildActivity(Activity.class).setup().get());
		idleUntil(() -> !Processing.initializing);
	}
}
