package com.andgame.billing;

import android.app.Activity;

/**
 * Stand-in for the carrier billing service behind com.ck.sdk.AndGameSDK (China Mobile's AndGame
 * billing, which charges the phone bill). Nothing is billed here: it answers every payment unpaid,
 * unless a test has called setPaid(true).
 */
public class BillingService {

	public interface Callback {
		void onResult(boolean paid, String code, String message);
	}

	private static boolean paid = false;

	/**
	 * For tests only.
	 */
	public static void setPaid(boolean answerPaid) {
		paid = answerPaid;
	}

	public static void pay(Activity activity, String productId, int price, Callback callback) {
		if (paid) {
			callback.onResult(true, "0", "paid " + productId);
		} else {
			callback.onResult(false, "-1", "not paid: no carrier billing here");
		}
	}
}
