package jjy.boggle.camera.cheat;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LoadInBackground extends AsyncTask<Void, String, Boolean>{
	private Activity activity;
	private Processing processing;
	private String baseDir;
	private String languageCode;
	private int ocrEngineMode;
	private String dictionaryName;
	
	LoadInBackground(Activity activity, Processing processing,
			String baseDir, String languageCode, int ocrEngineMode,
			String characterBlacklist, String characterWhitelist,
			String dictionaryName) {
		this.activity = activity;
		this.processing = processing;
		this.baseDir = baseDir;
		this.languageCode = languageCode;
		this.ocrEngineMode = ocrEngineMode;
		this.dictionaryName = dictionaryName;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		// Both steps must succeed. An IOException from either one ends the task with false.
		boolean loadedOCR, loadedDict;
		try {
			loadedOCR = loadOCR();
			loadedDict = loadDictionary();
		} catch (IOException e) {
			e.printStackTrace();
			assert(false);
			return false;
		}
		if (loadedOCR && loadedDict) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private boolean loadOCR() throws IOException {
		// Make file structure 
				// baseDir
				// baseDir/tessdata/<language code>.traineddata
				// only for character recognition part, handle dictionary part separately
				// Try to pre-create the directory structure
				File fDirectory = new File(baseDir + File.separator + "tessdata");
				// This gives the layout baseDir/tessdata/<code>.traineddata, because init is given
				// baseDir and looks for a tessdata folder inside it.
				if (!fDirectory.exists()) {
					if (!fDirectory.mkdir()) {
						return false;
					}
				}
				if (!fDirectory.isDirectory()) {
					return false;
				}
				if (!fDirectory.canRead()) {
					return false;
				}
				
				String strTraineddata = languageCode + ".traineddata";

				// Check to see if data file exists
				File fTraineddata = new File(fDirectory.getAbsolutePath() + File.separator + strTraineddata);
				// The asset is copied only on first run. An existing file is reused without
				// checking its contents; a copy gets its name only once it is complete.
				if (!fTraineddata.exists()) {
					// Copy traineddata from assets to the directory
					if (!getFileFromAssets("tessdata" + File.separator + strTraineddata, baseDir)) {
						return false;
					}
				}
				// These checks run after the copy, so they also confirm that the copy produced a
				// readable file.
				if (!fTraineddata.isFile()) {
					return false;
				}
				if (!fTraineddata.canRead()) {
					return false;
				}
				boolean tessInited = Processing.baseApi.init(baseDir + File.separator, languageCode, ocrEngineMode);
				// resumeOCR runs whether or not init succeeded. The return value still reports
				// init's result.
				processing.resumeOCR();
				return tessInited;
	}
	
	// Copies a file from assets into destinationDir.
		private boolean getFileFromAssets(String inputFilePath,
										  String destinationDir)
											  throws IOException {
			InputStream inputStream = activity.getBaseContext().getAssets().open(inputFilePath);

			// The destination keeps the asset's relative path under destinationDir, so the
			// tessdata folder must already exist. loadOCR creates it before calling here.
			File destinationFile = new File (destinationDir + File.separator + inputFilePath);
			File partialFile = new File (destinationFile.getPath() + ".part");
			FileOutputStream destinationStream =
					new FileOutputStream (partialFile);
			final int BUFFER_SIZE = 8192;
			BufferedOutputStream dest = 
					new BufferedOutputStream (destinationStream, BUFFER_SIZE);
			byte[] buffer = new byte[BUFFER_SIZE];
			int count = -1;
			try {
				while ( (count = inputStream.read (buffer, 0, BUFFER_SIZE)) != -1 ) {
					dest.write (buffer, 0, count); 
				}
			} finally {
				inputStream.close ();
				dest.close ();
			}
			return partialFile.renameTo (destinationFile);
		}

		private boolean loadDictionary() throws IOException {
			File fDictionarydata = new File(baseDir + File.separator + dictionaryName);
			if (!fDictionarydata.exists()) {
				// Copy dictionary from assets to the directory
				if (!getFileFromAssets(dictionaryName, baseDir)) {
					return false;
				}
			}
			if (!fDictionarydata.isFile()) {
				return false;
			}
			if (!fDictionarydata.canRead()) {
				return false;
			}
			return init_dictionary(baseDir + File.separator + dictionaryName);
		}
		
		@Override
	    protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Processing.initializing is cleared only on full success, so a failed load leaves it
			// set.
			if (result) {
				new CustomToast(activity).showToast("Dictionary successfully loaded.");
				Processing.initializing = false;
			}
		}
		
		/* Read in dictionary from file.
		 */
		
		public boolean init_dictionary(String filePath) throws IOException {
			InputStream in = new BufferedInputStream(new FileInputStream(filePath));
			// One read call fills FindWordsActivity.trie. Nothing here checks how many bytes were
			// actually read.
			try {
				in.read(FindWordsActivity.trie);
				traverse();
			} finally {
				in.close();
			}
			FindWordsActivity.dictLoaded = true;
			return true;
		}

		// Each node is a run of letter bytes ended by a marker byte; child[i] is set to
		// the index where the subtree of letter i starts.
		public void traverse() {
			int start_idx = FindWordsActivity.trie_idx;
			// Bytes of 65 ('A') or above are letters in the current node. The first byte below 65
			// ends the node and is skipped.
			while (FindWordsActivity.trie[FindWordsActivity.trie_idx] >= 65) {
				FindWordsActivity.trie_idx++;
			}
			FindWordsActivity.trie_idx++;
			int end_idx = FindWordsActivity.trie_idx - 1;
			for (int i = start_idx; i < end_idx; i++) {
				// Children are stored in letter order, one after another. Each recursive call
				// moves trie_idx past a whole subtree, so the next letter's child starts where the
				// previous subtree ended.
				FindWordsActivity.child[i] = FindWordsActivity.trie_idx;
				traverse();
			}
		}
}
