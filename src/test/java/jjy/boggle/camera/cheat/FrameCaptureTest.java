/*
 * Robolectric tests of the viewfinder screen. They drive Robolectric's shadow camera with NV21
 * frames from Boards and wait on the static Processing flags between steps. The first test follows
 * frames through to the intent for LetterCorrectionActivity, the saved letters photo and the
 * grid-size menu. The others check that answering the error dialog finishes the activity, and that
 * saving a photo reports failure when the album path is a plain file.
 */
package jjy.boggle.camera.cheat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FrameCaptureTest {
	@Test
	public void capturesTheBoardFromCameraFrames() throws Exception {
		FrameCaptureWithViewfinderActivity activity = Robolectric.buildActivity(FrameCaptureWithViewfinderActivity.class).setup().get();
		// onCreate's language toast appears at once, before loading ends.
		assertTrue(ShadowToast.showedToast("OCR: English-mat"));
		Boards.idleUntil(() -> !Processing.initializing);
		Processing processing = FrameCaptureWithViewfinderActivity.processing;
		byte[] frame = Boards.nv21(Boards.board(ProcessingTest.BOARD, 4, 640, 480));
		// Each frame is awaited, because a frame sent while one is still in process would be
		// dropped unread.
		for (int i = 0; i < 3; i++) {
			shadowOf(activity.camera).invokePreviewCallback(frame);
			Boards.idleUntil(() -> !processing.inProcess);
		}
		// A failed read sets a null bitmap, so a drawable here means the last frame was read.
		assertNotNull(((ImageView) activity.findViewById(R.id.overlay)).getDrawable());

		activity.findViewById(R.id.capture).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(LetterCorrectionActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(4, started.getIntExtra("n", 0));
		// The voted letters come back row-major, matching the board drawn.
		assertEquals(ProcessingTest.BOARD, started.getStringExtra("ocrResult"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "JJY Boggle/letters.png").isFile());
		// Capture resets the vote after starting the next screen.
		assertNull(processing.best_letters);

		// Item 6 is the 5 by 5 grid.
		shadowOf(activity).clickMenuItem(6);
		assertEquals(5, processing.n);
	}

	@Test
	public void errorDialogFinishesTheActivity() throws Exception {
		FrameCaptureWithViewfinderActivity activity = Robolectric.buildActivity(FrameCaptureWithViewfinderActivity.class).setup().get();
		Boards.idleUntil(() -> !Processing.initializing);
		// Called directly, the same way onResume reports a camera that cannot be opened.
		FrameCaptureWithViewfinderActivity.processing.showErrorMessage("Camera", "The camera could not be opened.");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the click, so that finish has happened before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void savePhotoFailsWhenTheAlbumCannotBeMade() throws Exception {
		FrameCaptureWithViewfinderActivity activity = Robolectric.buildActivity(FrameCaptureWithViewfinderActivity.class).setup().get();
		Boards.idleUntil(() -> !Processing.initializing);
		// A plain file with the album's name blocks the folder from being made.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "JJY Boggle").createNewFile());
		String path = FrameCaptureWithViewfinderActivity.processing.savePhotoRGB(Boards.board(ProcessingTest.BOARD, 4, 360, 360), "letters");
		// On failure the path is empty and a toast says so.
		assertEquals("", path);
		assertEquals("Save photo failed", ShadowToast.getTextOfLatestToast());
	}
}
