package com.ck.sdk.aa.floatview.utils;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Where the ad config lets ads show. Its "config" lists, per ad type ("interstitial", "banner"),
 * the ad positions (CKAd.AD_POSITION_*) as "1,2,3;2": the first set for everyone, the second for
 * players who have not paid when the config depends on pay.
 */
public class ADCacheDataUtil {

	public static boolean checkShowAdByPosition(Context context, int position, JSONObject androidsad, int money, boolean isDependOnPay) {
		return isShownAt("interstitial", position, androidsad, money, isDependOnPay);
	}

	public static boolean checkShowBannerAdByPosition(Context context, int position, JSONObject androidsad, int money, boolean isDependOnPay) {
		return isShownAt("banner", position, androidsad, money, isDependOnPay);
	}

	private static boolean isShownAt(String adType, int position, JSONObject androidsad, int money, boolean isDependOnPay) {
		JSONObject config = androidsad == null ? null : androidsad.optJSONObject("config");
		if (config == null) {
			return false;
		}
		// A missing ad type gives "", which splits into one empty set that matches no position.
		String[] sets = config.optString(adType).split(";");
		// For "1,2,3;2": an unpaid player (money 0) under a pay-dependent config gets "2", and
		// anyone else gets "1,2,3". With only one set, that set applies to everyone.
		String positions = isDependOnPay && money <= 0 && sets.length == 2 ? sets[1] : sets[0];
		// Exact text match, so "1, 2" does not match position 2 because of the space.
		return Arrays.asList(positions.split(",")).contains(String.valueOf(position));
	}
}
