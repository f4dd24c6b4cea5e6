package com.ck.sdk.aa.floatview.utils;

import android.content.Context;

import java.util.Date;

/**
 * The video ads shown per day, in their own preferences file, keyed by day (getToday).
 */
public class SPADVideoUtil {
	private static final String PREFERENCES_NAME = "ck_ad_video";

	public static int getInt(Context context, String key, int defaultValue) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(key, defaultValue);
	}

	public static void setInt(Context context, String key, int value) {
		// commit writes synchronously, so the count is stored when this returns.
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	/**
	 * Today's key, in the form AAASDK reads it.
	 */
	public static String getToday() {
		Date date = new Date();
		// getYear counts from 1900, getMonth from 0 and getDate from 1, all in local time; AAASDK
		// must build its key the same way.
		return date.getYear() + "_" + date.getMonth() + "_" + date.getDate();
	}
}
