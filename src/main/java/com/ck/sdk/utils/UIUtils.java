package com.ck.sdk.utils;

import android.app.Activity;

import com.ck.sdk.CKSDK;
import com.ck.sdk.widget.Dialog;

public class UIUtils {

	/**
	 * Shows the dialog that restarts the game, over the game's activity.
	 */
	public static void showExitDialog() {
		final Activity activity = CKSDK.getInstance().getContext();
		// Views must be built on the UI thread, and callers may be on another thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
				// Back or a touch outside can't dismiss it.
				dialog.setCancelable(false);
				dialog.show();
			}
		});
	}
}
