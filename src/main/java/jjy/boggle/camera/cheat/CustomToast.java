/*
 * Shows the given text as a short Android toast from the activity passed at construction.
 */
package jjy.boggle.camera.cheat;

import android.app.Activity;
import android.widget.Toast;

public class CustomToast {
	private Activity activity;

	public CustomToast(Activity activity) {
		this.activity = activity;
	}

	public void showToast(String text) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}
}
