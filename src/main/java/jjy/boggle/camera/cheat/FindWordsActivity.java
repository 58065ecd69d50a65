/*
 * Finds every dictionary word that can be traced on the scanned letter grid and shows the results.
 * It draws the grid as an image, with one tile per cell. It then searches the grid depth-first
 * while walking a byte-array trie in step, collects distinct words longest-first, and lists them
 * in a wheel. Picking a word in the wheel redraws the grid with that word's path highlighted. The
 * grid comes from LetterCorrectionActivity.ocrGrid and the trie from the static arrays, which must
 * be filled before onCreate runs.
 */
package jjy.boggle.camera.cheat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashSet;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class FindWordsActivity extends Activity {
	public static final int LETTER_SIZE = 100; // size of letters in images in pixels
	/**
	 * Flat trie: a node is the index where a run of letter bytes (each >= 'A') starts, and the run
	 * ends at a byte below 'A'. A '1' byte marks a word end.
	 */
	public static byte trie[] = new byte[776453];
	/**
	 * Parallel to trie: for a letter byte, the index of the node reached by that letter.
	 */
	public static int child[] = new int[776453];
	public static int trie_idx=0;
	public static boolean dictLoaded = false;
	private ProgressDialog dialog;
	private AdView adView;

	/**
	 * Shares the grid array with LetterCorrectionActivity rather than copying it. Each cell holds
	 * one or two capital letters, and n assumes a square grid.
	 */
	String board[][] = LetterCorrectionActivity.ocrGrid;
	int n = LetterCorrectionActivity.ocrGrid.length;

	/**
	 * Cells that are on the current search path, plus cells permanently excluded because they are
	 * empty or hold non-letter characters.
	 */
	boolean taken[][] = new boolean[n][n];
	ArrayList<Word> words = new ArrayList<Word>();
	HashSet<String> wordsFound = new HashSet<String>();
	Bitmap mBm;
	String names = "abcdefghijklmnopqrstuvwxyz";
	Mat[] blank_img = new Mat[3];
	Mat[][] letter_img = new Mat[26][3];
	double img_scale = 1;
	/**
	 * Every cell is overwritten by draw in onCreate, so the fill colour never shows.
	 */
	Mat original_grid_img = new Mat(n*LETTER_SIZE, n*LETTER_SIZE, CvType.CV_8UC3, new Scalar(255, 0, 0));
	Mat annotated_grid_img = new Mat(n*LETTER_SIZE, n*LETTER_SIZE, CvType.CV_8UC3, new Scalar(255, 255, 255)); 


	private boolean scrolling;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_words);

		if(!FrameCaptureWithViewfinderActivity.mIsPremium) {
			adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			LinearLayout layout = (LinearLayout)findViewById(R.id.ads);
			layout.addView(adView);

			AdRequest adRequest = new AdRequest.Builder()
			.setGender(AdRequest.GENDER_MALE)
			.setBirthday(new GregorianCalendar(1984, 1, 1).getTime())
			.build();

			adView.loadAd(adRequest);
		}

		final SquareImageView gridiv = (SquareImageView) findViewById(R.id.GridImage);
		final WheelView wordListWheelView = (WheelView) findViewById(R.id.wordListWheel);
		wordListWheelView.setVisibleItems(3);
		WordListAdapter adapter = new WordListAdapter(this);
		wordListWheelView.setViewAdapter(adapter);
		wordListWheelView.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Redraw only when the wheel comes to rest; onScrollingFinished covers the end of
				// a fling.
				if(!scrolling){
					Word w = words.get(wordListWheelView.getCurrentItem());
					annotate(w);
					display(annotated_grid_img, gridiv);
				}
			}
		});
		wordListWheelView.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {scrolling = true;}
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				if(words.isEmpty()) return;
				Word w = words.get(wordListWheelView.getCurrentItem());
				annotate(w);
				display(annotated_grid_img, gridiv);
			}
		});
		wordListWheelView.setCurrentItem(1);

		for(int i=0; i<3; i++) blank_img[i] = new Mat();
		// Blanks must load first: the first one sets img_scale, which the letter images then
		// reuse.
		load_image(blank_img[0], "blankn", true);
		load_image(blank_img[1], "blankh", true);
		load_image(blank_img[2], "blankff", true);

		for(int i=0; i<26; i++){
			for(int j=0; j<3; j++) letter_img[i][j] = new Mat();
			// Index 0 is the plain tile, 1 a highlighted path tile, and 2 the start tile of a word
			// (the "n", "h" and "ff" drawables).
			load_image(letter_img[i][0], names.charAt(i) + "n", false);
			load_image(letter_img[i][1], names.charAt(i) + "h", false);
			load_image(letter_img[i][2], names.charAt(i) + "ff", false);
		}

		for(int i=0; i<n; i++)
			for(int j=0; j<n; j++)
				draw(i, j, 0, original_grid_img);
		display(original_grid_img, gridiv);

		find_words();
		// The adapter reads words directly, so the wheel must be refreshed after find_words fills
		// it.
		wordListWheelView.invalidateWheel(true);
		// With no words found the plain board stays shown.
		if(!words.isEmpty()){
			Word w = words.get(0);
			annotate(w);
			display(annotated_grid_img, gridiv);
		}

		TextView tv = (TextView) findViewById(R.id.nwordsfound);
		tv.setText("" + words.size() + " words found");
	}

	/**
	 * Loads a drawable by name into m as RGB. When setImgScale is true, the scale is chosen so the
	 * image becomes LETTER_SIZE wide; e.g. a 200-pixel blank gives 0.5, and later letter images
	 * are shrunk by the same factor.
	 */
	private void load_image(Mat m, String name, boolean setImgScale){
		// Decode image into bitmap, then convert to mat
		int id = getResources().getIdentifier(name, "drawable", "jjy.boggle.camera.cheat");
		Bitmap bm = BitmapFactory.decodeResource(getResources(), id);
		Utils.bitmapToMat(bm, m);
		Imgproc.cvtColor(m, m, Imgproc.COLOR_RGBA2RGB);

		// Scale images to fit grid
		if(setImgScale) img_scale = (double)LETTER_SIZE/m.width();

		Imgproc.resize(m, m, new Size(), img_scale, img_scale, Imgproc.INTER_LINEAR);
	}

	/**
	 * Paints cell (i,j) of grid_img with tile style type. A one-letter cell gets its glyph
	 * centred, slightly left of middle. A two-letter cell gets the first glyph at 0.7 size and the
	 * second at 0.42 size beside it, with their bottoms aligned.
	 */
	private void draw(int i, int j, int type, Mat grid_img){
		Mat reg = grid_img.colRange(j*LETTER_SIZE, (j+1)*LETTER_SIZE).rowRange(i*LETTER_SIZE, (i+1)*LETTER_SIZE);
		blank_img[type].copyTo(reg);

		// Draw letter
		if(board[i][j].length() == 1){
			// Non-letter cells keep just the blank tile.
			if (board[i][j].charAt(0) < 'A' || board[i][j].charAt(0) > 'Z') return;
			int idx = board[i][j].charAt(0) - 'A';
			Mat m = new Mat();
			letter_img[idx][type].copyTo(m);
			int sj = (int)((j+0.48)*LETTER_SIZE) - m.width()/2;
			int si = (int)((i+0.5)*LETTER_SIZE) - m.height()/2;
			Mat reg2 = grid_img.colRange(sj, sj+m.width()).rowRange(si, si+m.height());
			m.copyTo(reg2);
		} else if(board[i][j].length() == 2){
			int idx1 = board[i][j].charAt(0) - 'A';
			int idx2 = board[i][j].charAt(1) - 'A';
			Mat m1 = new Mat();
			Mat m2 = new Mat();
			Imgproc.resize(letter_img[idx1][type], m1, new Size(), 0.7, 0.7, Imgproc.INTER_LINEAR);
			Imgproc.resize(letter_img[idx2][type], m2, new Size(), 0.42, 0.42, Imgproc.INTER_LINEAR);
			int sj1 = (int)((j+0.48)*LETTER_SIZE) - (m1.width()+m2.width())/2;
			int si1 = (int)((i+0.5)*LETTER_SIZE) - m1.height()/2;
			int sj2 = sj1 + m1.width();
			int si2 = (int)((i+0.5)*LETTER_SIZE) + m1.height()/2 - m2.height();
			Mat reg2 = grid_img.colRange(sj1, sj1+m1.width()).rowRange(si1, si1+m1.height());
			m1.copyTo(reg2);
			reg2 = grid_img.colRange(sj2, sj2+m2.width()).rowRange(si2, si2+m2.height());
			m2.copyTo(reg2);
		}
	}

	/**
	 * Starts from the plain board and restyles the word's cells. It then draws a short bar across
	 * the middle of each step between consecutive cell centres.
	 */
	private void annotate(Word w){
		original_grid_img.copyTo(annotated_grid_img);
		draw(w.pos[0][0], w.pos[0][1], 2, annotated_grid_img);
		for(int i=1; i<w.size; i++) draw(w.pos[i][0], w.pos[i][1], 1, annotated_grid_img);

		double fac = 0.63;
		for(int i=1; i<w.size; i++){
			Point p1 = new Point(w.pos[i-1][1]*LETTER_SIZE+LETTER_SIZE/2,w.pos[i-1][0]*LETTER_SIZE+LETTER_SIZE/2);
			Point p2 = new Point(w.pos[i][1]*LETTER_SIZE+LETTER_SIZE/2,w.pos[i][0]*LETTER_SIZE+LETTER_SIZE/2);
			// With fac 0.63 the bar spans 37% to 63% of the way between the centres; e.g. centres
			// at x=50 and x=150 give x=87 to x=113.
			Point pt1 = new Point(p1.x*fac + p2.x*(1-fac), p1.y*fac + p2.y*(1-fac));
			Point pt2 = new Point(p1.x*(1-fac) + p2.x*fac, p1.y*(1-fac) + p2.y*fac);
			Imgproc.line(annotated_grid_img, pt1, pt2, new Scalar(255, 248, 60), LETTER_SIZE*12/100);
		}
	}

	private void find_words(){
		// find words
		for(int i=0; i<n; i++){
			for(int j=0; j<n; j++){
				if(board[i][j] == null || board[i][j].length() == 0) {taken[i][j] = true; continue;}
				for(int k=0; k<board[i][j].length(); k++){
					if(board[i][j].charAt(k) < 'A' || board[i][j].charAt(k) > 'Z')
						taken[i][j] = true;
				}
			}
		}
		StringBuffer buf = new StringBuffer(n*n);
		Word w = new Word();
		int node = 0;
		for(int i=0; i<n; i++){
			for(int j=0; j<n; j++){
				if (taken[i][j]) continue;
				move(buf, w, i, j);
				// A two-letter cell needs two trie steps; if the first step fails the cell starts
				// no word.
				int chd = child(node, board[i][j].charAt(0));
				if (board[i][j].length() == 1) find(chd, buf, w, i, j);
				else if (chd != -1) find(child(chd, board[i][j].charAt(1)), buf, w, i, j);
				// Passing 0 empties the buffer, since every search starts with nothing before it.
				unmove(buf, w, i, j, 0);
			}
		}

		Comparator<Word> comp = new Comparator<Word>(){
			public int compare(Word w1, Word w2){
				// Sorts longer words first and breaks ties alphabetically; e.g. TREE comes before
				// ANT, and ANT before APE.
				return w1.word.length() < w2.word.length() ? 1 : 
					(w1.word.length() > w2.word.length() ? -1 : w1.word.compareTo(w2.word) ); 
			}            
		};
		Collections.sort(words, comp);
	}

	/**
	 * Depth-first search from cell (r,c), where node is the trie node matching buf. It records buf
	 * if it ends a word not yet seen, then tries each of up to eight neighbours that are in bounds
	 * and not taken. A node of -1 means no dictionary word continues from here.
	 */
	public void find(int node, StringBuffer buf, Word w, int r, int c)
	{
		if (node == -1) return;

		if (isWord(node)){
			String str = buf.toString();
			if (!wordsFound.contains(str)) {
				Word ww = new Word(w);
				ww.word = str;
				words.add(ww);
				wordsFound.add(str);
			}
		}

		// The buffer length on entry, restored after each neighbour so sibling branches start from
		// the same prefix.
		int l = buf.length();

		for (int i = r-1; i <= r+1; i++) {
			for (int j = c-1; j <= c+1; j++) {
				if (i == r && j == c) continue;
				if (i < 0 || i >= n || j < 0 || j >= n) continue;
				if (taken[i][j]) continue;
				move(buf, w, i, j);
				int chd = child(node, board[i][j].charAt(0));
				if (board[i][j].length() == 1) find(chd, buf, w, i, j);
				else if (chd != -1) find(child(chd, board[i][j].charAt(1)), buf, w, i, j);
				unmove(buf, w, i, j, l);
			}
		}
	}

	/**
	 * move and unmove must pair up: taken, buf and w are shared by the whole recursion.
	 */
	public void move(StringBuffer buf, Word w, int i, int j)
	{
		taken[i][j] = true;
		buf.append(board[i][j]);
		w.add(i, j);
	}

	public void unmove(StringBuffer buf, Word w, int i, int j, int l)
	{
		w.remove_last();
		buf.setLength(l);
		taken[i][j] = false;
	}

	/**
	 * Scans node's letter run for ch and returns its child node, or -1 if the run ends without a
	 * match.
	 */
	public int child(int node, int ch)
	{
		int idx = node;
		while(trie[idx] >= 'A') {
			if (trie[idx] == ch) {return child[idx];}
			idx++;
		}
		return -1;
	}

	public boolean isWord(int node) 
	{
		// For a node with letters, the '1' is read from the byte just before its first child's
		// index. For a node with no letters, it is read from the node's own byte.
		return trie[node] >= 'A' ? trie[child[node] - 1] == '1' : trie[node] == '1';
	}

	/**
	 * Allocates a new bitmap on every call and keeps the latest in mBm.
	 */
	private void display(Mat img, ImageView imgView) {
		mBm = Bitmap.createBitmap(img.cols(), img.rows(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(img, mBm);
		imgView.setImageBitmap(mBm);
	}

	/**
	 * Writes img as PNG into an app-named folder on external storage and returns its path. An
	 * empty name falls back to the current time in milliseconds. It returns "" if the folder
	 * cannot be created.
	 */
	private String savePhotoRGB(Mat img, String fileName) {
		// If there was no entered name, then default to the current time
		if ("".equals(fileName))
			fileName = System.currentTimeMillis()+".png";
		else
			fileName += ".png";

		String album_name = getString(R.string.app_name);

		String album_path = Environment.getExternalStorageDirectory().toString() + "/" + album_name;
		File album_dir = new File(album_path);
		if(!album_dir.isDirectory() && !album_dir.mkdirs()) {
			return "";
		}

		String filePath = album_path + "/" + fileName;
		Imgcodecs.imwrite(filePath, img);

		return filePath;
	}

	/**
	 * Shows the sorted words list in the wheel; its count and text always reflect the list's
	 * current contents.
	 */
	private class WordListAdapter extends AbstractWheelTextAdapter {
		protected WordListAdapter(Context context) {
			super(context, R.layout.word_list_layout, 0);
			setItemTextResource(R.id.wordList);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public int getItemsCount() {
			return words.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			return words.get(index).word;
		}
	}
}
