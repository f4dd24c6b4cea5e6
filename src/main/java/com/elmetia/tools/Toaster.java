package com.elmetia.tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvotec.util.KTLog;
import com.elmetia.core.AppContext;

/**
 * Short and long toasts on the SDK's context (from any thread), format-pattern preparation for
 * resource texts, opening a link in the browser and a few small checks.
 */
public class Toaster {

	/** Shows the string resource resId. */
	public static void show(int resId) {
		show(AppContext.getContext().getString(resId), Toast.LENGTH_SHORT);
	}

	public static void show(String text) {
		show(text, Toast.LENGTH_SHORT);
	}

	public static void showLong(String text) {
		show(text, Toast.LENGTH_LONG);
	}

	private static void show(final String text, final int duration) {
		Runnable toast = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AppContext.getContext(), text, duration).show();
			}
		};
		// Toasts are made on the main thread: there at once, from other threads posted to it.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			toast.run();
		} else {
			new Handler(Looper.getMainLooper()).post(toast);
		}
	}

	/**
	 * Turns a resource text into a pattern for String.format: the "%@" placeholders of shared
	 * string tables (also numbered, "%1$@") become "%s". Java patterns pass unchanged.
	 */
	public static String prepareFormat(String text) {
		// "%@" becomes "%s" and "%1$@" becomes "%1$s"; without a number the group adds nothing.
		return text.replaceAll("%(\\d+\\$)?@", "%$1s");
	}

	public static boolean isEmpty(String text) {
		return TextUtils.isEmpty(text);
	}

	/** True on screens of the large size class or bigger. */
	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// True for large and xlarge screens.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** Opens url in the browser (or whichever app handles it); nothing happens when none can. */
	public static void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed to start an activity from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			AppContext.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			KTLog.d("Toaster", "no app opens " + url, e);
		}
	}
}
