/*
 * Reads a grid of letters from a camera frame. process scales and binarizes the frame, and
 * find_grid keeps the roughly square, well-filled blobs. find_grid clusters their centroids into
 * columns and rows with cluster_num and fits a homography into TM that maps grid indices to
 * pixels. process warps the grid into n by n cells of TRANSF_SIZE pixels, and crop_ocr reads the
 * largest shape in each cell, with Tesseract tried in four rotations. Letter votes in counts,
 * max_counts and best_letters build up over calls until reset, while init loads the shared engine
 * in the background and drawAnnotation reuses TM to draw the grid.
 */
package jjy.boggle.camera.cheat;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class Processing {

	public static final String DEFAULT_OCR_ENGINE_MODE = "Tesseract";

	static final String DOWNLOAD_BASE = "http://tesseract-ocr.googlecode.com/files/";
	static final String OSD_FILENAME = "tesseract-ocr-3.01.osd.tar";
	static final String OSD_FILENAME_BASE = "osd.traineddata";
	static final String[] CUBE_SUPPORTED_LANGUAGES = { "ara",
														"eng",
														"hin" };
	/**
	 * Tesseract language code handed to LoadInBackground by init.
	 */
	private static final String sourceLanguageCodeOcr = "mat";
	private static final String sourceLanguageReadable = "English-mat";
	private static final String dictionaryName = "ENABLE-TRIE.txt";
	private static final String characterWhitelist = "ACDEFGHJKLMNOPQRSTUVWXYZ";
	private static final String characterBlacklist = "";
	
	/**
	 * Static, so every Processing instance shares one engine and its readiness flags.
	 */
	public static TessBaseAPI baseApi = new TessBaseAPI();
	public static boolean isEngineReady = false;
	public static boolean initializing = false;
	
	private int ocrEngineMode = 0;
	
	/**
	 * The shorter side of each frame is scaled to this, so the pixel area limits in find_grid hold
	 * at this scale.
	 */
	public static final int IMG_SIZE = 384;
	/**
	 * Side of one warped cell in pixels; with n = 4 the warped grid is 360 by 360.
	 */
	public static final int TRANSF_SIZE = 90;
	public static final double viewFinderScale = 0.9;
	
	/**
	 * Maps homogeneous (col, row) grid indices to pixels of the resized frame; find_grid writes it
	 * and location and drawAnnotation read it.
	 */
	double[][] TM = new double[3][3];	// perspective transform matrix
	boolean inProcess = false;
	Activity activity;
	Mat dst = null;
	String ocrResult="";
	/**
	 * Votes per cell and letter, summed over successful process calls; the arrays are sized n by n
	 * on the first successful call after reset.
	 */
	int[][][] counts = null;
	int[][] max_counts = null;
	String[][] best_letters = null;
	
	/**
	 * gridSize is the number of grid lines per side and n the number of cells; setGridSize keeps n
	 * = gridSize - 1.
	 */
	int gridSize = 5, n=4;
	
	public void init(Activity activity){
		this.activity = activity;
		
		// Loading starts only when the OCR engine or the dictionary is not yet ready.
		if(!isEngineReady || !FindWordsActivity.dictLoaded){
			initializing = true;
			String dataPath = activity.getFilesDir().getAbsolutePath();
			LoadInBackground loadInBackground = new LoadInBackground(activity, this, dataPath, 
					sourceLanguageCodeOcr, ocrEngineMode, characterBlacklist, characterWhitelist, dictionaryName);
			loadInBackground.execute();
		}
	}
	
	/**
	 * Dropping the arrays makes the next successful process allocate fresh ones, so voting starts
	 * from zero.
	 */
	public void reset(){
		
		counts = null;
		max_counts = null;
		best_letters = null;
		
	}
	
	void resumeOCR() {

		// This method is called when Tesseract has already been successfully initialized, so set
		// isEngineReady = true here.

		// single character page segmentation
		baseApi.setPageSegMode(10);

		// The blacklist is empty, so only the whitelist limits what Tesseract may return.
		baseApi.setVariable("tessedit_char_blacklist", characterBlacklist);
		baseApi.setVariable("tessedit_char_whitelist", characterWhitelist);

		isEngineReady = true;
	}

	void showErrorMessage(String title, String message) {
		// Cancelling the dialog and pressing Done both go to FinishListener.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setOnCancelListener(new FinishListener(activity))
				.setPositiveButton("Done", new FinishListener(activity))
				.show();
	}

	void showLanguageName() {
		 new CustomToast(activity).showToast("OCR: " + sourceLanguageReadable);
	}
	
	// Locates the grid in the image, warps it to a square and reads each cell's letter.
	public boolean process(Mat img){
		
		// Example: a 720 by 1280 frame gives fac = 384/720 ≈ 0.533 and becomes 384 by 683; img is
		// resized in place, so the caller's Mat changes too.
		double fac = (double)IMG_SIZE/Math.min(img.rows(), img.cols());
		Imgproc.resize(img, img, new Size(), fac, fac, Imgproc.INTER_LINEAR);
		
		Mat raw = new Mat();
		img.copyTo(raw);
		
		Imgproc.cvtColor(raw, raw, Imgproc.COLOR_BGR2GRAY);	// Convert colorspace to grayscale

		// Local adaptive threshold
		Imgproc.adaptiveThreshold(raw, raw, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, 51, 0);
		// Close small gaps
		Imgproc.morphologyEx(raw, raw, Imgproc.MORPH_CLOSE, Imgproc.getStructuringElement(Imgproc.MORPH_CROSS, new Size(7, 7)));
		
		// On success TM is filled; raw comes back converted to three channels.
		boolean success = find_grid(raw, TM);
		
		if(success){
		
			// perspective transfer from original image
			Point[] source_corners = new Point[4];
			// location subtracts 0.5, so index 0 lands half a cell before the first die centroid
			// and index n half a cell past the last, and the warp covers all n cells.
			source_corners[0] = location( 0,  0, TM);
			source_corners[1] = location( n,  0, TM);
			source_corners[2] = location( 0,  n, TM);
			source_corners[3] = location( n , n, TM);
	
			Point[] dest_corners = new Point[4];
			dest_corners[0] = new Point( 0, 0);
			dest_corners[1] = new Point( n*TRANSF_SIZE, 0);
			dest_corners[2] = new Point( 0, n*TRANSF_SIZE);
			dest_corners[3] = new Point( n*TRANSF_SIZE, n*TRANSF_SIZE);
	
			// getPerspectiveTransform takes the four point pairs as 4 by 1 two-channel float mats,
			// in matching order.
			Mat ss = new Mat(4, 1, CvType.CV_32FC2);
			ss.put(0, 0, source_corners[0].x, source_corners[0].y);
			ss.put(1, 0, source_corners[1].x, source_corners[1].y);
			ss.put(2, 0, source_corners[2].x, source_corners[2].y);
			ss.put(3, 0, source_corners[3].x, source_corners[3].y);
	
			Mat dd = new Mat(4, 1, CvType.CV_32FC2);
			dd.put(0, 0, dest_corners[0].x, dest_corners[0].y);
			dd.put(1, 0, dest_corners[1].x, dest_corners[1].y);
			dd.put(2, 0, dest_corners[2].x, dest_corners[2].y);
			dd.put(3, 0, dest_corners[3].x, dest_corners[3].y);
	
			Mat newTM = Imgproc.getPerspectiveTransform(ss, dd);
			dst = new Mat(n*TRANSF_SIZE, n*TRANSF_SIZE, CvType.CV_8UC3);
			// The warp samples the resized colour frame, not the thresholded one.
			Imgproc.warpPerspective(img, dst, newTM, dst.size());
			
			if(counts==null)
				counts = new int[n][n][26];
			if(max_counts==null)
				max_counts = new int[n][n];
			if(best_letters==null)
				best_letters = new String[n][n];
			
			ocrResult = "";
			// Its size matches the canvas crop_ocr builds, (n+1)*TRANSF_SIZE per side, as Core.add
			// there needs equal sizes.
			Mat all_letters = new Mat((n+1)*TRANSF_SIZE, (n+1)*TRANSF_SIZE, CvType.CV_8UC1, new Scalar(0));
			String text;
			
			// Rows outer and columns inner, so ocrResult is row-major with one character per cell.
			for(int row=0; row < n; row++)
				for(int col=0; col < n; col++){
					text = crop_ocr(dst, col, row, all_letters);
					if(text.length()>0){
						char ch = text.charAt(0);
						// Each letter counts into slot ch - 'A', so only uppercase A to Z fit.
						counts[row][col][ch-'A']++;
						// Strict comparison keeps the first letter to reach a count on ties; if E
						// reaches 2 before F does, E stays best.
						if(counts[row][col][ch-'A'] > max_counts[row][col]){
							max_counts[row][col] = counts[row][col][ch-'A'];
							best_letters[row][col] = text;
						}
					} else
						text = " ";
					ocrResult += text;					
				}
			return true;
		} else {
			return false;
		}
	}
	
	private boolean find_grid(Mat raw, double[][] TM){

		Mat contourTmp = new Mat();
		// Contours are taken from a copy so raw keeps the binary image.
		raw.copyTo(contourTmp);
		
		// Extract the contours of connected components
		ArrayList<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat h=new Mat();

		Imgproc.findContours(contourTmp, contours, h, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);
		Imgproc.cvtColor(raw, raw, Imgproc.COLOR_GRAY2RGB);

		ArrayList<Point> centroids = new ArrayList<Point>();
		ArrayList<Integer> goodIndices = new ArrayList<Integer>();
		int m = 0;
		for(int j=0; j<contours.size(); j++){
			double contourArea = Imgproc.contourArea(contours.get(j));
			Rect brect = Imgproc.boundingRect(contours.get(j));

			// Example: a 60 by 60 box with contour area 3000 passes all three tests, since area is
			// within 800 to 8000, sides differ by 0 ≤ 13, and fullness is 3000/3600 ≈ 0.83 ≥ 0.6.
			if(contourArea < 800 || contourArea >8000 ){
				continue;
			}

			int rectHeight = brect.height;
			int rectWidth = brect.width;

			if(Math.abs(rectHeight - rectWidth)>13){
				continue;
			}

			double contourFullness = contourArea / rectWidth / rectHeight;

			if(contourFullness<0.6){
				continue;
			}

			m++;

			goodIndices.add(j);

			Moments moments = Imgproc.moments ( contours.get(j), false );
			// m00 is the area, at least 800 here, so the division is by a positive value.
			Point p = new Point(moments.get_m10()/moments.get_m00(), moments.get_m01()/moments.get_m00());
			centroids.add(p);
		}
		//clustering

      int []idx_col = new int [m];
      int []idx_row = new int [m];

      int[] dim = new int[2];
      // Column indices come from x coordinates and row indices from y, each allowing up to
      // gridSize clusters.
      dim[0] = cluster_num(centroids, 0, gridSize, idx_col);
      dim[1] = cluster_num(centroids, 1, gridSize, idx_row);
		// Accepted only when both axes give exactly n clusters; findHomography needs at least four
		// point pairs.
		if ( m>=4 && dim[0]==n && dim[1]==n){
			MatOfPoint2f srcPoints = new MatOfPoint2f();
			srcPoints.fromList(centroids);
			
			Point dstGridIdx[] = new Point[m];
			// Each centroid is paired with its (column, row) cluster index, so the homography maps
			// pixels to grid indices and its inverse maps indices to pixels.
			for(int tt=0;tt<m;tt++){
				dstGridIdx[tt]=new Point(idx_col[tt], idx_row[tt]);
			}

			MatOfPoint2f dstPoints = new MatOfPoint2f();
			dstPoints.fromArray(dstGridIdx);

			Mat INV_TM = Calib3d.findHomography(srcPoints, dstPoints);
			INV_TM = INV_TM.inv();

			for(int k1=0; k1 < 3; k1++)
    			for(int k2=0; k2 < 3; k2++){
    				TM[k1][k2] = INV_TM.get(k1, k2)[0];
    			}
			
			return true;
			
		} else {
			
			return false;
		
		}
		
	}
	
	public String crop_ocr(Mat bw, int xx, int yy, Mat all_letters){

		//select roi image
		Rect rect = new Rect(xx*TRANSF_SIZE, yy*TRANSF_SIZE, TRANSF_SIZE, TRANSF_SIZE);
		Rect roi = new Rect(xx*TRANSF_SIZE + TRANSF_SIZE/2, yy*TRANSF_SIZE + TRANSF_SIZE/2, TRANSF_SIZE, TRANSF_SIZE);
		Mat cropped = bw.submat(rect);
		// image preprocessing
		Imgproc.cvtColor(cropped, cropped, Imgproc.COLOR_BGR2GRAY);
		Imgproc.adaptiveThreshold(cropped, cropped, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, 55, 0);

		Mat letter = new Mat(bw.width()+TRANSF_SIZE,bw.height()+TRANSF_SIZE, CvType.CV_8UC1, new Scalar(255));
		Mat aux = letter.colRange(roi.x,roi.x+roi.width).rowRange(roi.y,roi.y+roi.height);
		cropped.copyTo(aux);
		
		Mat contourTmp = new Mat();
		letter.copyTo(contourTmp);
		ArrayList<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat hie = new Mat();
		Imgproc.findContours(contourTmp, contours, hie, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);
		// group contours by parent: each family is an outer contour and its holes
		ArrayList<ArrayList<Integer> > contourFamilies =  new ArrayList<ArrayList<Integer> >();
		double maxArea=0;
		int maxAreaIndex = -1;
		
		for (int i=0; i<contours.size(); i++){
			// Entry 3 of each hierarchy record is the parent index; contours with no parent, or
			// whose parent is contour 0, are skipped.
			int k = (int)Math.round(hie.get(0,i)[3]);	// parent index, hierarchy entry 3
			if(k==0 || k==-1)
				continue;
        	int index = -1;
			for(int j=0;j<contourFamilies.size();j++){
				// A contour whose parent heads a family joins it as a hole; any other contour
				// starts a new family.
				if(k == contourFamilies.get(j).get(0)){
				    index = j; 
				    break;
				}
			}
			
			if(index == -1)
			{
				double contourArea = Imgproc.contourArea(contours.get(i));
				contourArea = contourArea / TRANSF_SIZE / TRANSF_SIZE;
				// Area is a fraction of one cell: with TRANSF_SIZE 90 it must lie between 81 and
				// 2430 pixels.
				if(contourArea < 0.01 || contourArea >0.30)
					continue;
				
				ArrayList<Integer> cIndFam = new ArrayList<Integer>();
				cIndFam.add(i);
				contourFamilies.add(cIndFam);
				if(contourArea > maxArea){
					maxArea = contourArea;
					maxAreaIndex = contourFamilies.size()-1;
				}
				
			}else
				contourFamilies.get(index).add(i);
		}
		
		if(contourFamilies.size()==0)
			return "";
		
		// The family with the largest head area is taken as the letter, with its head as the
		// outline and the rest as holes.
		ArrayList<Integer> letterContourIndices = contourFamilies.get(maxAreaIndex);
		
		MatOfPoint outerContour = contours.get(letterContourIndices.get(0));
		ArrayList<MatOfPoint> letterContours =new ArrayList<MatOfPoint>();
		for(int j=0; j<letterContourIndices.size();j++)
			letterContours.add(contours.get(letterContourIndices.get(j)));
				
		Mat lt = new Mat(letter.width(),letter.height(), CvType.CV_8UC1, new Scalar(0));
		// Filled into a blank canvas-sized mask that is added, saturating, to all_letters; its
		// cell part replaces cropped so OCR sees only this shape.
		Imgproc.fillPoly(lt, letterContours, new Scalar(255));
		Core.add(all_letters, lt, all_letters);
		
		lt.submat(roi).copyTo(cropped);

        RotatedRect rbr = Imgproc.minAreaRect(new MatOfPoint2f(outerContour.toArray()));
        double ww = rbr.size.width;
        double hh = rbr.size.height;
        // Example: a 20 by 60 rotated box gives ratio 0.33, so the letter is I; otherwise an
        // outline with two or more holes is B.
        if(Math.min(ww/hh, hh/ww)<=0.42){
        	return "I";
        }else if(letterContourIndices.size()>=3){
        	return "B";
        }
        
		String resLtr = "";
		
		TesseractResult result = new TesseractResult();
		doTesseract(cropped, result);

        int maxind = -1;
        int mx_conf=-1;
        // The reading with the highest confidence wins; ties keep the earlier rotation, and if
        // every confidence is -1 the result stays empty.
        for(int i=0;i<4;i++){
        	if(result.confs[i] > mx_conf){
        		mx_conf = result.confs[i];
        		resLtr = result.letters[i];
        		maxind = i;
        	}
        }
        // a Z read at the wrong rotation is taken as an N
        Rect brect = Imgproc.boundingRect(outerContour);
        ww = brect.width;
        hh = brect.height;
        // Example: maxind 0 with a 50 wide, 40 tall box makes a Z read as N; so does maxind 1 with
        // a box taller than wide.
        if(resLtr.equals("Z") && (maxind%2==0 && ww > hh || maxind%2==1 && ww < hh)){
        	resLtr = "N";
        }

		return resLtr;
		
	}
	
	class TesseractResult{
		/**
		 * Index i holds the reading after i counter-clockwise quarter turns; confidence -1 marks
		 * an unread slot.
		 */
		String[] letters={"","","",""};
		int[] confs={-1,-1,-1,-1};
	}
	
	// Runs OCR on the letter in all four 90 degree rotations.
	private void doTesseract(Mat letter, TesseractResult result){
		// letter is turned in place after each read, and four quarter turns bring a square image
		// back to its start.
		if(letter != null){			
			for(int i=0;i<4;i++){
				Bitmap bm = Bitmap.createBitmap(letter.cols(), letter.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(letter, bm);
				Pix pix = ReadFile.readBitmap(bm);
				baseApi.setImage(pix);
				result.letters[i] = baseApi.getUTF8Text();
				result.confs[i] = baseApi.meanConfidence();
				// Only the first character is kept, so the caller votes on one letter.
				if(result.letters[i].length()>1){
					result.letters[i] = ""+result.letters[i].charAt(0);
				}
				// Engine image and Pix are released before the next rotation is read.
				baseApi.clear();
				pix.recycle();
				
				rotate(letter,letter, ROTATE_COUNTERCLOCKWISE);
			}
		}
	}	
	
	// One-dimensional clustering of the point coordinates; returns the number of clusters
	// and writes each point's cluster index into idx.
	private int cluster_num(ArrayList<Point> points,int col, int k, int[] idx){
		
		// This n is the point count and hides the field n.
		int n = points.size();
		Point p=new Point();
		int nc;
		
		if( n == 0 ){
			return 0;
		}
		if( n == 1 ){
			idx[0]=1;
			return 1;
		}
		// There can be no more clusters than points.
		int K = Math.min(n,k);

		//sorted
		double [][] tmp = new double[n][2];
		// Each coordinate is paired with its point index; after sorting, Icache maps a sorted
		// position back to that index.
		for(int i=0;i<n;i++){
			p=points.get(i);
			if(col==0)
				tmp[i][0]=p.x;
			else
				tmp[i][0]=p.y;
			
			tmp[i][1]=i;
		}
		sort(tmp,0);
		HashMap<Integer, Integer> Icache= new HashMap<Integer, Integer>(2*n);
		double [] a = new double [n];
        for(int i=0;i<n;i++){
        	Icache.put(i, (int)Math.round(tmp[i][1]));
        	a[i]=tmp[i][0];
        }
		
		//adjacent matrix
		double [][]CV = new double [n][n];
		double [][]S = new double [n][n];
		double [][]SS = new double [n][n];
		
		for(int i=0; i<n;i++){
			S[i][i] = a[i];
			SS[i][i] = a[i] * a[i];
			CV[i][i] = 0.;
		}

		for(int i=0; i<n; i++){
			for(int j=i+1; j<n; j++){
				S[i][j] = S[i][j-1] + a[j];
				SS[i][j] = SS[i][j-1] + a[j]*a[j];				
				CV[i][j] = SS[i][j] - S[i][j]*S[i][j]/(j-i+1);
			}
		}
		
		//dynamic planning
		double [][]V = new double [n][K+1];
		int [][]L = new int [n][K+1];
		for(int i=0; i<n; i++){
			V[i][1] = CV[0][i];
		}
		for(int j=2; j<=K; j++){
			for(int i=j-1; i<n; i++){
				V[i][j] = Double.MAX_VALUE;
				for(int l=j-2; l<i; l++){
					if (V[l][j-1] + CV[l+1][i] < V[i][j]){
						V[i][j] = V[l][j-1] + CV[l+1][i];
						L[i][j] = l;
					}
				}
			}
		}
		
		//cluster numbers
		nc = K;
		// The smallest j where one more cluster lowers the cost by at most 1500 is taken; for
		// example, costs 900 for two clusters and 800 for three give nc = 2.
		for(int j=1; j<=K-1;j++){
			if(V[n-1][j] - V[n-1][j+1] <= 1500){
				nc = j;
				break;
			}
		}
		if(nc==1){
			return nc;
		}

		//back tracking to get index
        int [] LL = new int [nc-1];
        int []counts = new int [nc];
        LL[nc-2] = L[n-1][nc];
        counts[nc-1] = n-1-LL[nc-2];
        int x2 = nc-3;
        while(x2 >= 0){
        	LL[x2] = L[LL[x2+1]][x2+2];
        	counts[x2+1] = LL[x2+1]-LL[x2];
        	x2 = x2 - 1;
        }
        counts[0] = LL[0]+1;

        int j1=0;
		// Walking sorted positions, the cluster index steps up past each boundary in LL and is
		// stored at the point's original index.
		for(int i=0; i<n; i++){			
			if(j1<nc-1)
				if(i > LL[j1]) 
					j1++;
			idx[Icache.get(i)] = j1;
		}

		return nc;
	}
	
	public Point location(double col, double row, double[][] TM){
		
		// Homogeneous product of TM with (col - 0.5, row - 0.5, 1), divided by the third term;
		// integer indices are die centres, so the offsets move to cell edges.
		double a = (col-0.5)*TM[0][0] + (row-0.5)*TM[0][1] + TM[0][2];
        double b = (col-0.5)*TM[1][0] + (row-0.5)*TM[1][1] + TM[1][2];
        double c = (col-0.5)*TM[2][0] + (row-0.5)*TM[2][1] + TM[2][2];
        return new Point(a/c, b/c);
	}
	
	private void sort(double[][] points, final int col){
		// Insertion sort on one column; whole rows move together and equal keys keep their order.
		for(int i=1; i<points.length; i++){
			double []tmp = points[i];
			int j = i;
			for(; j >=1 && points[j-1][col] > tmp[col]; --j){
				points[j] = points[j-1];
			}
			points[j] = tmp;
		}
	}
	
	public void setGridSize(int gridSize){
		this.gridSize = gridSize;
		this.n = gridSize - 1;
	}
	
	public static final int ROTATE_CLOCKWISE = 1;
	public static final int ROTATE_COUNTERCLOCKWISE = 0;
	public void rotate(Mat src, Mat dst, int flag){
		// Transpose then flip: flag 0 flips about the x axis, giving a counter-clockwise turn, and
		// flag 1 about the y axis, giving a clockwise one.
		Core.transpose(src,dst);
		Core.flip(dst, dst, flag);
	}
	
	public void rotatePoint90(Point p, double fac, double xoff, double yoff){
		double temp = p.x;
		// Turns a point in IMG_SIZE space by a quarter turn, scales it by fac and shifts it by the
		// offsets, in place.
		p.x = (IMG_SIZE - p.y)*fac + yoff;
		p.y = temp * fac + xoff;
	}
	
	public void drawAnnotation(Mat annotations, int imgW, int imgH){
		
		// Example: imgW 1280 gives a 1152 pixel view finder and fac = 1152/384 = 3.0.
		int viewFinderSize = (int)(imgW*viewFinderScale);
		double fac = (double)viewFinderSize / IMG_SIZE;
		double xoff = (imgH-viewFinderSize)/2.0;
		double yoff = (imgW-viewFinderSize)/2.0;
		
		Point p1,p2;
		// n+1 lines each way, from TM as left by the last successful find_grid.
		for(int k=0; k <=n; k++){
			p1 = location(k, 0, TM);
			p2 = location(k, n, TM);
			rotatePoint90(p1, fac, xoff, yoff);
			rotatePoint90(p2, fac, xoff, yoff);
			Imgproc.line(annotations, p1, p2, new Scalar(0, 255, 0, 255), 3);
		}
		
		for(int k=0; k <=n; k++){
			p1 = location(0, k, TM);
			p2 = location(n, k, TM);
			rotatePoint90(p1, fac, xoff, yoff);
			rotatePoint90(p2, fac, xoff, yoff);
			Imgproc.line(annotations, p1, p2, new Scalar(0, 255, 0, 255), 3);
		}
						
	}
	
    public String savePhotoRGB(Mat originalMat, String filename){
        
		// An empty name becomes the current time in milliseconds; either way .png is appended.
		if("".equals(filename))
			filename = System.currentTimeMillis()+".png";
		else
			filename=filename+".png";

    	String albumTitle = activity.getString(R.string.app_name);
        
        File mediaStorageDir = new File(Environment
				.getExternalStorageDirectory().toString()
				+ "/"
				+ albumTitle);
        
        String filePath;
        
        // Create the storage directory if it does not exist
		if (!mediaStorageDir.isDirectory() && !mediaStorageDir.mkdirs()) {
			Log.e("jjydx", "Failed to create album directory at " + mediaStorageDir.toString());
			onSavePhotoFailed();
			filePath = "";
		} else {

			filePath = mediaStorageDir.toString() + "/" + filename;
	
			if (!Imgcodecs.imwrite(filePath, originalMat)) {
				Log.e("jjydx", "Failed to save photo to " + filePath);
				onSavePhotoFailed();
			}
	
			Log.d("jjydx", "Photo saved successfully to " + filePath);
		}
    	
    	return filePath;
    	
    }

	private void onSavePhotoFailed() {
		// The toast is posted to the UI thread, so this may be called from another thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new CustomToast(activity).showToast("Save photo failed");
			}
		});
	}
	
}
