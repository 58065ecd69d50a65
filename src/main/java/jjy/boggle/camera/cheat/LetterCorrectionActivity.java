/*
 * Lets the user check and correct the letters read from a captured board before words are searched
 * for. onCreate fills the shared static ocrGrid from the "n" and "ocrResult" extras and copies the
 * captured image from FrameCaptureWithViewfinderActivity.processing. It then keeps an unmarked
 * copy in original and redraws annotated from it. Tapping the image selects a cell, and letters
 * typed into the text field overwrite or extend that cell. After each change annotate() redraws
 * the grid, the letters and the selection box, and display() shows the result.
 */
package jjy.boggle.camera.cheat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.GregorianCalendar;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class LetterCorrectionActivity extends Activity {
	Bitmap mBm;
	public static String[][] ocrGrid;
	Mat original = null;
	int gridSize = -1;
	String imgPath = "/storage/sdcard0/JJY Boggle/letters.png";
	int rowSelected = -1;
	int colSelected = -1;
	boolean firstTimeSelect = false;
	Mat annotated = null;
	int oldStrLength = 0;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_letter_correction);
		
		// The banner ad is built and loaded only for users without the premium flag.
		if (!FrameCaptureWithViewfinderActivity.mIsPremium) {
			adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
		    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			
		    LinearLayout layout = (LinearLayout) findViewById(R.id.ads);
			layout.addView(adView);
			
			AdRequest adRequest = new AdRequest.
				Builder().setGender(AdRequest.GENDER_MALE)
						.setBirthday(new GregorianCalendar(1984, 1, 1).getTime()).build();
		
			adView.loadAd(adRequest); // Initiate a generic request to load it with an ad
		}
		
		Intent intent = getIntent();
	    Bundle b = null;
		if (intent != null) {
			b = intent.getExtras();
		}
		else {
			assert(false);
		}
		if (b != null) {
			gridSize = b.getInt("n");
			String ocrResult = b.getString("ocrResult");
			ocrGrid = new String[gridSize][gridSize];
			for (int i = 0; i < gridSize; i++) {
				for (int j = 0; j < gridSize; j++) {
					// The OCR string is read row by row and turned a quarter turn clockwise to
					// match the rotated image. With gridSize 4, character 0 (i=0, j=0) goes to
					// ocrGrid[0][3], and character 4 (i=1, j=0) goes to ocrGrid[0][2]. ocrResult
					// needs at least n*n characters.
					ocrGrid[j][gridSize - 1 - i] = String.valueOf(ocrResult.charAt(i * gridSize + j));
				}
			}
		}
		else {
			assert(false);
		}
		
		// Rotate the processed image to portrait orientation
		Processing processing = FrameCaptureWithViewfinderActivity.processing;
		annotated = processing.dst.clone();
		// A transpose followed by a horizontal flip turns the frame a quarter turn clockwise, so
		// the landscape capture is shown in portrait. This works on a copy, so the shared
		// processing.dst stays as captured when the screen is created again.
		Core.transpose(annotated, annotated);
		Core.flip(annotated, annotated, 1);
		// Channel order is swapped so that Utils.matToBitmap gets RGB. The Scalar colours in
		// annotate() are therefore RGB: green grid, red letters, blue selection.
		Imgproc.cvtColor(annotated, annotated, Imgproc.COLOR_BGR2RGB);
		// The unmarked copy lets annotate() start each redraw from a blank image.
		original = annotated.clone();
		annotate();
		
		final SquareImageView iv = (SquareImageView) findViewById(R.id.capturedImageLetterCorrection);
		display(annotated, iv);
		
		final EditText et = (EditText)findViewById(R.id.inputText);

		final InputMethodManager imm = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
		et.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {
		    	String str = s.toString();
		    	if (rowSelected < 0 || rowSelected >= gridSize || 
		    			colSelected < 0 || colSelected >= gridSize) {
		    		return;
		    	}
		    	// Only growth by exactly one character counts as a keystroke, so deletions and
		    	// multi-character edits just reset the length being tracked.
		    	if (str.length() == oldStrLength + 1) {
		    		char newLetter = ' ';
		    		if (str.length() > 0) {
		    			newLetter = str.charAt(str.length() - 1);
		    		}
		    		// Lowercase letters, digits and other characters leave the cell unchanged.
		    		if (newLetter >= 'A' && newLetter <= 'Z') {
		    			// A fresh selection or a full two-letter cell is replaced; a single letter gets a second one appended
		    			if (ocrGrid[rowSelected][colSelected].length() == 2 || firstTimeSelect) {
		    				ocrGrid[rowSelected][colSelected] = String.valueOf(newLetter);
		    			}
		    			else if (ocrGrid[rowSelected][colSelected].length() == 1) {
		    				ocrGrid[rowSelected][colSelected] += newLetter;
		    			}
		    			// Tapping a cell and typing Q, U, X gives "Q", then "QU", then "X",
		    			// because a full two-letter cell starts over.
		    			firstTimeSelect = false;
		    			annotate();
		    			display(annotated, iv);
		    		}
		    	}
		    	oldStrLength = str.length();
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, 
		            int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, int before, 
		            int count) {
		    }
		   });

		iv.setOnTouchListener(new View.OnTouchListener() { 
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        float x = event.getX();
		        float y = event.getY();
		        // Cell size in screen pixels comes from the view width alone, which relies on the
		        // view being square. With width 800 and gridSize 4, a touch at (450, 130) selects
		        // row 0, column 2. A touch past the edge can give an index of gridSize, which the
		        // bounds checks ignore.
		        double screenSqSize = (double)v.getWidth() / gridSize;
		        rowSelected = (int)(y / screenSqSize);
		        colSelected = (int)(x / screenSqSize);
		        // The next typed letter replaces the cell's text instead of appending to it.
		        firstTimeSelect = true;
		        annotate();
		        display(annotated, iv);
		        imm.showSoftInput(et, 0);
		        return true; 
		    }
		});

		Button bRetake = (Button) findViewById(R.id.retake);
		bRetake.setOnClickListener(new Button.OnClickListener() {
	        public void onClick(View v) {
	        	// Closing this screen goes back to the capture screen for a new photo.
	        	finish();
	        }
	    });

		Button bFindWords = (Button) findViewById(R.id.findWords);
		bFindWords.setOnClickListener(new Button.OnClickListener() {
	        public void onClick(View v) {
	        	// Launch find words activity
	        	if (!FindWordsActivity.dictLoaded) {
	                new CustomToast(LetterCorrectionActivity.this)
					.showToast("Dictionary not loaded yet, please wait a little longer.");
	        	}
	        	else {
					Intent findWordsIntent = new Intent(getApplication(), FindWordsActivity.class);
					startActivity(findWordsIntent);
	        	}
	        }
	    });
		
		// The keyboard starts hidden and is shown only after a cell is tapped.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void display(Mat img, ImageView imgView) {
		// A new bitmap the size of the Mat is made on every redraw.
		mBm = Bitmap.createBitmap(img.cols(), img.rows(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(img, mBm);
		imgView.setImageBitmap(mBm);
	}
	
	private void annotate() {
		// Copying over the previous drawing removes the old selection box and letters before
		// everything is drawn again.
		original.copyTo(annotated);
		int w = annotated.width();
		int h = annotated.height();
		assert(w == h);
		double sqSize = (double)w / gridSize;
		// gridSize + 1 lines are drawn, so the outer border is included.
		for (int i = 0; i <= gridSize; i++) {
			Imgproc.line(annotated, new Point(i * sqSize, 0), 
					new Point(i * sqSize, gridSize * sqSize),
					new Scalar(0, 255, 0), 3);
		}
		for (int i = 0; i <= gridSize; i++) {
			Imgproc.line(annotated, new Point(0, i * sqSize), 
					new Point(gridSize * sqSize, i * sqSize),
					new Scalar(0, 255, 0), 3);
		}
		for (int i = 0; i < gridSize; i++) {
			for (int j = 0; j < gridSize; j++) {
				// Each cell's text is placed 5% in from its left edge, with the baseline 30% down.
				Imgproc.putText(annotated, ocrGrid[i][j], new Point((j + .05) * sqSize, (i + .3) * sqSize),
						Imgproc.FONT_HERSHEY_DUPLEX, 1, new Scalar(255, 0, 0));
			}
			
		}

		double imgSqSize = (double)original.width() / gridSize;
		if (rowSelected >= 0 && rowSelected < gridSize &&
    			colSelected >= 0 && colSelected < gridSize) {
			Imgproc.rectangle(annotated, new Point(colSelected * imgSqSize, rowSelected * imgSqSize),
					new Point((colSelected + 1) * imgSqSize, (rowSelected + 1) * imgSqSize),
					new Scalar(0, 0, 255), 3);
		}
	}
}
