package com.lanvotec.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard.
 */
public class KeyboardUtil {

	private static InputMethodManager getManager(Context context) {
		return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/** Hides the keyboard of the window that view belongs to; any view of that window will do. */
	public static void hideKeyboard(View view) {
		if (view != null) {
			// The window token ties the request to view's window. A view that is not attached has
			// none, and then nothing is hidden.
			getManager(view.getContext()).hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/** Hides the keyboard of the activity's own window. */
	public static void hideActivityKeyboard(Context context) {
		if (context instanceof Activity) {
			// The decor view belongs to the activity's window; a context that is not an Activity
			// does nothing.
			hideKeyboard(((Activity) context).getWindow().getDecorView());
		}
	}

	/** Focuses view and opens the keyboard for it. */
	public static void showKeyboard(View view) {
		if (view != null) {
			// Focus comes first because showSoftInput acts on the focused view.
			view.requestFocus();
			getManager(view.getContext()).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/** Opens the keyboard for whichever view has the focus. */
	public static void showKeyboard(Context context) {
		// toggleSoftInput depends on the current state, so calling it while the keyboard is up may
		// close it.
		getManager(context).toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
}
