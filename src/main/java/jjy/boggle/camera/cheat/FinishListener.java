package jjy.boggle.camera.cheat;

import android.app.Activity;
import android.content.DialogInterface;

// Closes the activity when its error dialog is answered or cancelled.
public class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	private Activity activity;

	public FinishListener(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Back or a touch outside the dialog finishes the activity, as its button does.
	 */
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
