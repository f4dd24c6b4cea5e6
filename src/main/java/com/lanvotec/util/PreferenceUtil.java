package com.lanvotec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The SDK's settings (all keys start with "kt_"), kept in the application's default shared
 * preferences unless a caller names another file.
 */
public class PreferenceUtil {

	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}

	public static void commit(SharedPreferences.Editor editor) {
		// commit writes synchronously on the calling thread. Its success result is dropped.
		editor.commit();
	}

	/** A null value removes the key. */
	public static void putString(Context context, String key, String value) {
		// Each put opens its own editor and commit, so several settings are not written as one.
		commit(getEditor(context).putString(key, value));
	}

	public static void putBoolean(Context context, String key, boolean value) {
		commit(getEditor(context).putBoolean(key, value));
	}

	public static void remove(Context context, String key) {
		commit(getEditor(context).remove(key));
	}

	/** Reads key from the preferences file named file, or from the default file when file is null. */
	public static String getString(Context context, String file, String key, String defValue) {
		// A named file is private to the application. Every other method here uses only the
		// default file.
		SharedPreferences prefs = file == null ? getPreferences(context)
				: context.getSharedPreferences(file, Context.MODE_PRIVATE);
		return prefs.getString(key, defValue);
	}
}
