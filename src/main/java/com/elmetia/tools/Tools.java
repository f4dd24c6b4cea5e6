package com.elmetia.tools;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;

import com.lanvotec.util.PreferenceUtil;
import com.elmetia.community.FriendModel;
import com.elmetia.login.LoginManager;
import com.elmetia.res.Res;

/**
 * Small helpers of the community pages: times, text and password checks, the login user's token
 * and account, the stored friend-request count, window flags and a double-tap guard.
 */
public class Tools {

	private static long lastClickTime;

	/** ms as a time relative to now, e.g. "5 minutes ago". */
	public static String formatTime(Context context, long ms) {
		// Relative to now, to the minute at the finest.
		return DateUtils.getRelativeTimeSpanString(ms, System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/** The length the input rules measure: the number of characters, 0 for null. */
	public static int getTextLength(String text) {
		return text == null ? 0 : text.length();
	}

	/**
	 * A password has 6 to 18 characters, only letters, digits and "_"; otherwise a toast tells
	 * which rule failed.
	 */
	public static boolean checkPassword(Context context, String password) {
		// Length is checked first, so a null password fails here before matches is called on it.
		int length = getTextLength(password);
		if (length < 6 || length > 18) {
			// 6 and 18 fill the message's two placeholders.
			Toaster.show(String.format(Toaster.prepareFormat(context.getString(Res.ResString.passwordLengthError)), 6, 18));
			return false;
		}
		if (!password.matches("^[a-zA-Z0-9_]+$")) {
			Toaster.show(Res.ResString.passwordCharsError);
			return false;
		}
		return true;
	}

	public static boolean isValidPhone(Context context, String phone) {
		return !TextUtils.isEmpty(phone) && PhoneNumberUtils.isGlobalPhoneNumber(phone);
	}

	/** The login user's token, or null when nobody is logged in. */
	public static String getUserToken() {
		FriendModel user = LoginManager.getLoginUser();
		return user == null ? null : user.userToken;
	}

	/** The login user's account name, or null when logged out or the user has none. */
	public static String getCurrentAccount() {
		FriendModel user = LoginManager.getLoginUser();
		return user == null || TextUtils.isEmpty(user.username) ? null : user.username;
	}

	/** The number of pending friend requests, as last stored. */
	public static int getRequestCount(Context context) {
		// 0 until a count was stored.
		return PreferenceUtil.getPreferences(context).getInt("kt_friend_request_count", 0);
	}

	public static void setRequestCount(Context context, int count) {
		PreferenceUtil.commit(PreferenceUtil.getEditor(context).putInt("kt_friend_request_count", count));
	}

	/** Hides the status and navigation bars of activity's window until the user swipes them in. */
	public static void hideSystemUi(Activity activity) {
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	public static void keepScreenOn(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/** True when the previous call was less than half a second ago, so a double tap acts once. */
	public static boolean isFastClick() {
		// Uptime, so changes to the wall clock cannot upset the guard.
		long now = SystemClock.elapsedRealtime();
		// One timestamp for every caller: a tap on one button within 500 ms of a tap on another
		// also counts as fast.
		boolean fast = now - lastClickTime < 500;
		// Updated even on a fast tap, so taps every 400 ms stay fast after the first.
		lastClickTime = now;
		return fast;
	}
}
