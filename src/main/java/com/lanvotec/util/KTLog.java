package com.lanvotec.util;

import android.util.Log;

/**
 * Log helper of the SDK. Verbose and debug lines are written only while isLogOn() is true, that
 * is while the "KTLog" tag is loggable at DEBUG (adb shell setprop log.tag.KTLog DEBUG); info,
 * warnings and errors are always written.
 */
public class KTLog {

	public static boolean isLogOn() {
		// The switch is the "KTLog" tag itself, not the tag a line is written under.
		return Log.isLoggable("KTLog", Log.DEBUG);
	}

	public static void v(String tag, String msg) {
		if (isLogOn()) {
			Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (isLogOn()) {
			Log.d(tag, msg);
		}
	}

	/**
	 * The throwable is dropped along with the line while logging is off.
	 */
	public static void d(String tag, String msg, Throwable tr) {
		if (isLogOn()) {
			Log.d(tag, msg, tr);
		}
	}

	/**
	 * Info and above ignore isLogOn(), so they always reach the log.
	 */
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
