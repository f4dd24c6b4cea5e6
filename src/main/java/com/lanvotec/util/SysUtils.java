package com.lanvotec.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvotec.foundation.resource.ResourceIds;

import java.util.Arrays;
import java.util.UUID;

/**
 * Device and application facts: device id, phone number, network state, manifest meta-data and the
 * application's icon.
 */
public class SysUtils {

	/**
	 * The device's ANDROID_ID. When it is missing or listed in the array lanvotec_invalid_deviceids
	 * (ids that many devices share), a random id is made once and kept in the preferences.
	 */
	public static String generateDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The array is checked only when its resource id was resolved (non-zero). Otherwise only
		// an empty id falls back.
		if (TextUtils.isEmpty(id) || (ResourceIds.ArrayIds.invalidDeviceIds != 0 && Arrays.asList(
				context.getResources().getStringArray(ResourceIds.ArrayIds.invalidDeviceIds)).contains(id))) {
			// Reusing the kept id keeps the fallback the same across calls and launches.
			id = PreferenceUtil.getPreferences(context).getString("kt_device_id", null);
			if (id == null) {
				// Made only once. Clearing the application's data removes it, and then a new one
				// is made.
				id = UUID.randomUUID().toString();
				PreferenceUtil.putString(context, "kt_device_id", id);
			}
		}
		return id;
	}

	/** The phone number of the SIM, or null when unknown or not permitted. */
	public static String getPhoneNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getLine1Number itself may also return null when the number is unavailable.
			return tm == null ? null : tm.getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connectivity service or no active network, the network counts as unavailable.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that exists but is not connected also counts as unavailable.
		return info != null && info.isConnected();
	}

	/** The application's manifest meta-data value for key as a string, or null when absent. */
	public static String getMetaData(Context context, String key) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			// metaData is null when the manifest declares none.
			Object value = metaData == null ? null : metaData.get(key);
			// Numbers and booleans become text, e.g. an integer 123 becomes "123".
			return value == null ? null : String.valueOf(value);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static Bitmap loadAppIcon(Activity activity) {
		Drawable icon = activity.getPackageManager().getApplicationIcon(activity.getApplicationInfo());
		// A bitmap icon is returned as is, and it is shared with the drawable.
		if (icon instanceof BitmapDrawable) {
			return ((BitmapDrawable) icon).getBitmap();
		}
		// Other drawables are drawn at their natural size. A drawable without one reports -1, and
		// 1 px keeps createBitmap from throwing.
		int width = Math.max(1, icon.getIntrinsicWidth());
		int height = Math.max(1, icon.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		icon.setBounds(0, 0, width, height);
		icon.draw(new Canvas(bitmap));
		return bitmap;
	}
}
