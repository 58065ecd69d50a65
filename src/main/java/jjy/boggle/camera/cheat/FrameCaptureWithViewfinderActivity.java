/*
 * Runs the camera viewfinder that reads the board. onCreate loads OpenCV and builds the shared
 * static Processing. onResume opens the camera and onPause releases it, and the preview starts
 * only once both the camera and the surface exist. Each preview frame is converted from NV21 and
 * cropped to its centred square, then processed in an AsyncTask; the inProcess flag drops frames
 * that arrive before the last one is done. The capture button and the grid-size menu lock the same
 * Processing object that the background step locks, so neither runs during processing. Capture
 * turns the voted letters into a row-major string and starts LetterCorrectionActivity with it.
 */
package jjy.boggle.camera.cheat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class FrameCaptureWithViewfinderActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Static, so other screens and the tests read and set it; LetterCorrectionTest shows that no
	 * ad is added when it is true.
	 */
	public static boolean mIsPremium = false;
	/**
	 * Static and shared with the other screens and the tests, and replaced by a new instance on
	 * each onCreate.
	 */
	public static Processing processing;
	/**
	 * Null while paused or after a failed open; package access lets the tests and StartApp feed
	 * preview frames through it.
	 */
	Camera camera;
	private Camera.Size previewSize;
	private SurfaceHolder holder;
	/**
	 * startPreview needs both an open camera and a live surface, and these come from onResume and
	 * surfaceCreated in either order; this flag records the surface half.
	 */
	private boolean hasSurface = false;
	private ImageView overlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frame_capture_with_viewfinder);
		overlay = (ImageView) findViewById(R.id.overlay);
		holder = ((SurfaceView) findViewById(R.id.preview)).getHolder();
		holder.addCallback(this);

		// The OpenCV native library must be loaded before any Mat is made, here or in processing.
		OpenCVLoader.initDebug();
		processing = new Processing();
		// init returns at once and loading goes on in the background; the tests show
		// Processing.initializing stays true until it ends, and onPreviewFrame skips frames
		// meanwhile.
		processing.init(this);
		processing.showLanguageName();

		findViewById(R.id.capture).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				capture();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
			camera.setDisplayOrientation(90);
			// Cached here because onPreviewFrame needs the frame's size to read its bytes.
			previewSize = camera.getParameters().getPreviewSize();
			camera.setPreviewCallback(this);
			startPreview();
		} catch (RuntimeException e) {
			// Camera.open throws a RuntimeException when the camera cannot be had; camera is left
			// null so that onPause and startPreview skip it.
			camera = null;
			processing.showErrorMessage("Camera", "The camera could not be opened.");
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before stopping, so that no frame is delivered for a camera
			// that is being released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		if (camera == null || !hasSurface)
			return;
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			processing.showErrorMessage("Camera", "The camera preview could not be shown.");
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	// Hands the centred square of the NV21 frame that the viewfinder outlines to processing, in
	// the background, and shows the grid it finds on the overlay.
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Only one frame is processed at a time; frames that arrive while loading or while a frame
		// is in process are dropped.
		if (Processing.initializing || processing.inProcess)
			return;
		processing.inProcess = true;
		Camera.Size size = previewSize;
		// NV21 stores a full-size Y plane followed by a half-height interleaved VU plane. A 640 by
		// 480 frame is therefore read as 720 rows of 640 bytes.
		Mat yuv = new Mat(size.height * 3 / 2, size.width, CvType.CV_8UC1);
		yuv.put(0, 0, data);
		Mat frame = new Mat();
		Imgproc.cvtColor(yuv, frame, Imgproc.COLOR_YUV2BGR_NV21);
		// Example: a 640 by 480 frame at a scale of 0.5 gives a side of 240, so the crop starts at
		// (200, 120).
		int side = (int) (Math.min(size.width, size.height) * Processing.viewFinderScale);
		// clone copies the crop into its own memory, so the background task does not hold a view
		// into frame.
		Mat square = frame.submat(new Rect((size.width - side) / 2, (size.height - side) / 2, side, side)).clone();
		// The overlay size is read here on the UI thread, so the background task does not touch
		// the view.
		final int w = overlay.getWidth(), h = overlay.getHeight();
		new AsyncTask<Mat, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Mat... square) {
				synchronized (processing) {
					if (!processing.process(square[0]))
						return null;
					// A fully transparent four-channel image, so that only the drawn annotations
					// cover the preview.
					Mat annotations = new Mat(h, w, CvType.CV_8UC4, new Scalar(0, 0, 0, 0));
					processing.drawAnnotation(annotations, w, h);
					Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					Utils.matToBitmap(annotations, bm);
					return bm;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bm) {
				overlay.setImageBitmap(bm);
				// The flag is cleared only after the overlay is updated on the UI thread, which
				// lets the next frame in.
				processing.inProcess = false;
			}
		}.execute(square);
	}

	// Hands the voted letters and the warped board to the letter-correction screen.
	private void capture() {
		synchronized (processing) {
			// Until some frame has been voted on, the button does nothing.
			if (processing.best_letters == null)
				return;
			String ocrResult = "";
			for (int row = 0; row < processing.n; row++)
				for (int col = 0; col < processing.n; col++)
					ocrResult += processing.best_letters[row][col] == null ? " " : processing.best_letters[row][col];
			processing.savePhotoRGB(processing.dst, "letters");
			Intent intent = new Intent(this, LetterCorrectionActivity.class);
			intent.putExtra("n", processing.n);
			intent.putExtra("ocrResult", ocrResult);
			startActivity(intent);
			// Clears the vote (the test shows best_letters null afterwards), so the next board
			// starts fresh.
			processing.reset();
		}
	}

	// The item ids are the grid sizes: n + 1 lines for n by n dice.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 5, 0, "4 x 4");
		menu.add(0, 6, 0, "5 x 5");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		synchronized (processing) {
			// The test shows that item 6 gives n of 5; the reset drops votes made for the old
			// size.
			processing.setGridSize(item.getItemId());
			processing.reset();
		}
		return true;
	}
}
