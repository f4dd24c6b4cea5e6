package com.ck.sdk.utils;

import android.util.Log;

/**
 * The SDK's log.
 */
public class LogUtil {

	/**
	 * Logs any value as text.
	 */
	public static void iT(String tag, Object value) {
		// String.valueOf turns null into "null" instead of throwing.
		Log.i(tag, String.valueOf(value));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
