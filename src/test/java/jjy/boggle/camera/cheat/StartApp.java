/*
 * Finds the launcher through the package manager instead of naming a class, so it starts whatever
 * activity the manifest marks. It then waits for loading, as the app does. When a photo is given,
 * it is resized to the camera's preview size and fed as three NV21 frames, each awaited. The decor
 * view is then drawn into a bitmap and written out as the PNG.
 */
package jjy.boggle.camera.cheat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// The start command, not a test: launches the manifest's launcher activity under Robolectric as
// the phone would; given -Dphoto=<image file>, hands the image to the camera as preview frames
// once loading has ended; saves what the screen shows as target/screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws if the launcher class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Without this wait, frames sent while initializing would be dropped.
		Boards.idleUntil(() -> !Processing.initializing);

		String photo = System.getProperty("photo");
		if (photo != null) {
			// A photo needs the launcher to be the viewfinder activity; otherwise this cast
			// throws.
			Camera camera = ((FrameCaptureWithViewfinderActivity) activity).camera;
			Camera.Size size = camera.getParameters().getPreviewSize();
			Mat frame = Imgcodecs.imread(photo);
			// onPreviewFrame reads the bytes with the preview size, so the photo must match that
			// size exactly.
			Imgproc.resize(frame, frame, new Size(size.width, size.height));
			byte[] nv21 = Boards.nv21(frame);
			// Three frames, each awaited, as in FrameCaptureTest, so none is dropped and the vote
			// has several reads.
			for (int i = 0; i < 3; i++) {
				shadowOf(camera).invokePreviewCallback(nv21);
				Boards.idleUntil(() -> !FrameCaptureWithViewfinderActivity.processing.inProcess);
			}
		}

		View screen = activity.getWindow().getDecorView();
		// The NATIVE graphics mode set on the class is what makes draw produce real pixels under
		// Robolectric.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory, and the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
