package com.lanvotec.util;

import android.app.Dialog;

public class DialogUtils {

	/**
	 * Dismisses dialog. Dismissing fails once the dialog's activity is gone; that failure is only
	 * logged.
	 */
	public static void dismiss(Dialog dialog) {
		// A null dialog is ignored.
		if (dialog == null) {
			return;
		}
		try {
			dialog.dismiss();
		} catch (Exception e) {
			// KTLog.d writes only while isLogOn() is true, so this failure is usually silent.
			KTLog.d("KTDialogUtils", "dismiss failed", e);
		}
	}
}
