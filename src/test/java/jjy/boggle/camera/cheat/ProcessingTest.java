/*
 * Robolectric tests of Processing and of the dictionary it loads. The first test clears the static
 * ready flags and runs init on a bare activity. It then checks the files init unpacks, the flags,
 * the toast, and some lookups in the trie that FindWordsActivity reads. The second test reads
 * synthetic boards from Boards and checks the per-frame result, the letter vote across frames,
 * reset, and that noise is rejected.
 */
package jjy.boggle.camera.cheat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProcessingTest {
	static final String BOARD = "GLADHUNTJABSXIAN";
	static final String OTHER = "DANGLITHXSBUJAGN";

	@Before
	public void loadOpenCV() {
		OpenCVLoader.initDebug();
	}

	@Test
	public void loadsEngineAndDictionary() throws Exception {
		// The static flags are cleared so that init does the full load instead of skipping what is
		// already loaded.
		Processing.isEngineReady = false;
		FindWordsActivity.dictLoaded = false;
		FindWordsActivity.trie_idx = 0;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new Processing().init(activity);
		// init returns while loading goes on, with the flag still set.
		assertTrue(Processing.initializing);
		Boards.idleUntil(() -> !Processing.initializing);

		assertTrue(new File(activity.getFilesDir(), "tessdata/mat.traineddata").isFile());
		assertTrue(new File(activity.getFilesDir(), "ENABLE-TRIE.txt").isFile());
		assertTrue(Processing.isEngineReady);
		assertTrue(FindWordsActivity.dictLoaded);
		assertEquals("Dictionary successfully loaded.", ShadowToast.getTextOfLatestToast());

		LetterCorrectionActivity.ocrGrid = new String[1][1];
		FindWordsActivity trie = new FindWordsActivity();
		for (String word : new String[] { "ABET", "CAT", "CATS", "QUIZ", "ZOOS" })
			assertTrue(word, holds(trie, word));
		for (String word : new String[] { "CA", "CATSX", "ZZZ" })
			assertFalse(word, holds(trie, word));
	}

	private static boolean holds(FindWordsActivity trie, String word) {
		// Starts at root node 0; child gives -1 where there is no edge, and isWord marks the end
		// of a word. CA reaches a node, but isWord is false there.
		int node = 0;
		for (int i = 0; i < word.length() && node != -1; i++)
			node = trie.child(node, word.charAt(i));
		return node != -1 && trie.isWord(node);
	}

	@Test
	public void readsTheBoardAndVotesUntilReset() throws Exception {
		Boards.loaded();
		Processing processing = new Processing();
		assertTrue(processing.process(Boards.board(BOARD, 4, 480, 480)));
		assertEquals(BOARD, processing.ocrResult);
		assertArrayEquals(rows(BOARD), processing.best_letters);

		// A tie keeps the letter voted first; reset starts the vote again.
		assertTrue(processing.process(Boards.board(OTHER, 4, 480, 480)));
		// ocrResult follows the latest frame only, while best_letters is the running vote.
		assertEquals(OTHER, processing.ocrResult);
		assertArrayEquals(rows(BOARD), processing.best_letters);
		processing.reset();
		assertTrue(processing.process(Boards.board(OTHER, 4, 480, 480)));
		assertArrayEquals(rows(OTHER), processing.best_letters);

		Mat noise = new Mat(480, 480, CvType.CV_8UC3);
		Core.randu(noise, 0, 256);
		// Random noise holds no grid, so process reports failure.
		assertFalse(processing.process(noise));
	}

	static String[][] rows(String letters) {
		String[][] grid = new String[4][4];
		for (int i = 0; i < 16; i++)
			grid[i / 4][i % 4] = letters.substring(i, i + 1);
		return grid;
	}
}
