/*
 * Robolectric tests of FindWordsActivity on a corrected board. Each test loads the OCR engine and
 * dictionary through Boards.loaded, puts the board into the static
 * LetterCorrectionActivity.ocrGrid and starts the activity. One board checks the listed words and
 * their order, the count label, and the tile colours that mark the selected word's path, and it
 * checks that turning the wheel moves the highlight. An all-J board checks the empty list and a
 * drag on an empty wheel.
 */
package jjy.boggle.camera.cheat;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindWordsTest {
	/**
	 * These are the colours of a tile off the path, a tile on the path and the path's first tile.
	 */
	private static final int NORMAL = Color.rgb(225, 225, 225), PATH = Color.rgb(255, 236, 140), FIRST = Color.rgb(150, 220, 150);

	@Test
	public void listsTheBoardsWordsAndShowsTheirPaths() throws Exception {
		FindWordsActivity activity = open(new String[][] {
			{ "QU", "A", "Y", "K" }, { "I", "T", "X", "V" }, { "Z", "P", "J", "G" }, { "F", "W", "H", "B" } });

		List<String> words = new ArrayList<String>();
		for (Word word : activity.words)
			words.add(word.word);
		// The order is longer words first, then alphabetical within each length. The QU tile
		// counts as two letters, so QUAY, from three tiles, sits among the four-letter words.
		assertEquals(Arrays.asList("PITY", "QUAY", "QUIP", "QUIT", "QUIZ", "PIT", "QUA", "TAX", "TIP", "ZIP"), words);
		assertEquals("10 words found", ((TextView) activity.findViewById(R.id.nwordsfound)).getText().toString());

		ImageView grid = activity.findViewById(R.id.GridImage);
		// PITY runs P (2,1), I (1,0), T (1,1), Y (0,2).
		assertEquals(FIRST, tile(grid, 2, 1));
		assertEquals(PATH, tile(grid, 1, 0));
		assertEquals(PATH, tile(grid, 0, 2));
		// (0,0) holds QU, which is not on PITY's path.
		assertEquals(NORMAL, tile(grid, 0, 0));

		// QUAY runs QU (0,0), A (0,1), Y (0,2).
		((WheelView) activity.findViewById(R.id.wordListWheel)).setCurrentItem(1);
		// Item 1 is QUAY, so the highlight now starts at QU.
		assertEquals(FIRST, tile(grid, 0, 0));
		assertEquals(PATH, tile(grid, 0, 1));
		// Only the current word is highlighted: PITY's first tile goes back to normal.
		assertEquals(NORMAL, tile(grid, 2, 1));
	}

	@Test
	public void showsABoardWithNoWords() throws Exception {
		FindWordsActivity activity = open(new String[][] {
			{ "J", "J", "J", "J" }, { "J", "J", "J", "J" }, { "J", "J", "J", "J" }, { "J", "J", "J", "J" } });
		assertEquals("0 words found", ((TextView) activity.findViewById(R.id.nwordsfound)).getText().toString());
		// A drag on the empty wheel ends a scroll with no word to show.
		View wheel = activity.findViewById(R.id.wordListWheel);
		long now = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 40, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 10, 0));
		// There is no assertion; the test passes as long as these events raise no exception.
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	// Opens the word list on the corrected board, with the OCR engine and the dictionary loaded.
	private static FindWordsActivity open(String[][] board) throws InterruptedException {
		// OpenCV is loaded first, as the app's own onCreate does before loading the engine.
		OpenCVLoader.initDebug();
		Boards.loaded();
		// The static grid must be in place before setup creates the activity.
		LetterCorrectionActivity.ocrGrid = board;
		return Robolectric.buildActivity(FindWordsActivity.class).setup().get();
	}

	// The colour of a tile near its top edge, where its blank shows and no path line passes.
	private static int tile(ImageView grid, int row, int col) {
		Bitmap bm = ((BitmapDrawable) grid.getDrawable()).getBitmap();
		// The pixel read is 25 in from the tile's left and 3 down from its top; if LETTER_SIZE
		// were 100, tile (2, 1) would read pixel (125, 203).
		return bm.getPixel(col * FindWordsActivity.LETTER_SIZE + 25, row * FindWordsActivity.LETTER_SIZE + 3);
	}
}
