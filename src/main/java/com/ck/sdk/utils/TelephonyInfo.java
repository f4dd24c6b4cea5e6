/*
 * Records whether each of two SIM slots holds a ready card, so callers can tell when only the
 * second one does. One lazily made shared instance keeps both flags, which stay false until
 * initConfig runs.
 */
package com.ck.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Which SIM slots hold a ready card.
 */
@SuppressLint("NewApi")
public class TelephonyInfo {
	private static TelephonyInfo instance;
	private boolean simOneReady;
	private boolean simTwoReady;

	public static TelephonyInfo getInstance() {
		if (instance == null) {
			instance = new TelephonyInfo();
		}
		return instance;
	}

	public void initConfig(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Slots can be asked one by one from API 26.
		if (Build.VERSION.SDK_INT >= 26 && tm.getPhoneCount() > 1) {
			simOneReady = tm.getSimState(0) == TelephonyManager.SIM_STATE_READY;
			simTwoReady = tm.getSimState(1) == TelephonyManager.SIM_STATE_READY;
		} else {
			simOneReady = tm.getSimState() == TelephonyManager.SIM_STATE_READY;
			// Without per-slot queries the second slot counts as empty, so isOnlySecSlotHasCard
			// then returns false.
			simTwoReady = false;
		}
	}

	public boolean isOnlySecSlotHasCard() {
		return !simOneReady && simTwoReady;
	}
}
