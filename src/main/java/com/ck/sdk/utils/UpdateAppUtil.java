package com.ck.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONObject;

/**
 * The app's updates.
 */
public class UpdateAppUtil {

	/**
	 * Whether the update data names a newer version (versionCode) than the installed one.
	 */
	public static boolean analysData(JSONObject data, Context context) {
		try {
			int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			// A missing versionCode reads as 0, so it never beats the installed one. For example,
			// 12 against an installed 11 gives true.
			return data.optInt("versionCode") > installed;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
