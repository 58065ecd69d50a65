/*
 * Robolectric tests of LetterCorrectionActivity, started with an intent holding a 4 by 4 size and
 * a row-major OCR string over a fresh Processing whose dst is a plain light image. They check the
 * quarter turn applied to the grid and the editing of a tapped cell through the text field. They
 * also check the dictionary check before the word list opens, the retake button, that a recreated
 * activity shows the same image, and that the premium flag removes the ad. The @After step puts
 * back the static flags the tests change, so later tests see them unchanged.
 */
package jjy.boggle.camera.cheat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LetterCorrectionTest {
	/**
	 * JUnit makes a new instance for each test, so this holds the value from before the test runs.
	 */
	private final boolean dictLoaded = FindWordsActivity.dictLoaded;

	@Before
	public void capture() {
		OpenCVLoader.initDebug();
		// A fresh Processing whose dst is a plain 360 by 360 BGR image, so no camera frame is
		// needed.
		FrameCaptureWithViewfinderActivity.processing = new Processing();
		FrameCaptureWithViewfinderActivity.processing.dst = new Mat(360, 360, CvType.CV_8UC3, new Scalar(200, 210, 220));
	}

	@After
	public void restore() {
		FindWordsActivity.dictLoaded = dictLoaded;
		FrameCaptureWithViewfinderActivity.mIsPremium = false;
	}

	private static ActivityController<LetterCorrectionActivity> start() {
		// Read row-major, so A, B, C and D form the capture's first row.
		Intent intent = new Intent().putExtra("n", 4).putExtra("ocrResult", "ABCDEFGHIJKLMNOP");
		return Robolectric.buildActivity(LetterCorrectionActivity.class, intent).setup();
	}

	private LetterCorrectionActivity open() {
		LetterCorrectionActivity activity = start().get();
		// Lets the work the activity posted to the main looper run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void correctsLettersAndMovesOn() {
		LetterCorrectionActivity activity = open();
		// The capture is turned a quarter clockwise: its first row becomes the last column.
		assertEquals("A", LetterCorrectionActivity.ocrGrid[0][3]);
		// The rule is that ocrGrid[r][c] holds capture row 3 - c, column r. For example, [1][3]
		// takes row 0, column 1, which is B.
		assertEquals("B", LetterCorrectionActivity.ocrGrid[1][3]);
		assertEquals("E", LetterCorrectionActivity.ocrGrid[0][2]);
		assertEquals(AdView.class, ((LinearLayout) activity.findViewById(R.id.ads)).getChildAt(0).getClass());

		View image = activity.findViewById(R.id.capturedImageLetterCorrection);
		float cell = image.getWidth() / 4f;
		long now = SystemClock.uptimeMillis();
		// The image is as tall as it is wide, so x = 2.5 cells and y = 1.5 cells is the centre of
		// row 1, column 2.
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2.5f * cell, 1.5f * cell, 0));
		EditText input = activity.findViewById(R.id.inputText);
		input.append("Q");
		assertEquals("Q", LetterCorrectionActivity.ocrGrid[1][2]);
		input.append("U");
		// The cell became Q, then QU; the x leaves it as QU, and a new capital such as T replaces
		// the cell's letter.
		input.append("x");
		assertEquals("QU", LetterCorrectionActivity.ocrGrid[1][2]);
		input.append("T");
		assertEquals("T", LetterCorrectionActivity.ocrGrid[1][2]);

		// With the dictionary still loading, the button only shows a toast and starts nothing.
		FindWordsActivity.dictLoaded = false;
		activity.findViewById(R.id.findWords).performClick();
		assertEquals("Dictionary not loaded yet, please wait a little longer.", ShadowToast.getTextOfLatestToast());
		FindWordsActivity.dictLoaded = true;
		activity.findViewById(R.id.findWords).performClick();
		assertEquals(FindWordsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.retake).performClick();
		// Retake finishes this screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void showsTheSameCaptureWhenRecreated() {
		ActivityController<LetterCorrectionActivity> controller = start();
		Bitmap first = shown(controller.get());
		// Recreating builds a new activity instance from saved state; the shown bitmap must have
		// the same pixels.
		assertTrue(first.sameAs(shown(controller.recreate().get())));
	}

	private static Bitmap shown(LetterCorrectionActivity activity) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.capturedImageLetterCorrection)).getDrawable()).getBitmap();
	}

	@Test
	public void showsNoAdWhenPremium() {
		// Static; restore puts it back to false after the test.
		FrameCaptureWithViewfinderActivity.mIsPremium = true;
		assertEquals(0, ((LinearLayout) open().findViewById(R.id.ads)).getChildCount());
	}
}
