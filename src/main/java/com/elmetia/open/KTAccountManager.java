/*
 * Groups four callback interfaces for account calls. Three of them report a call's result as a
 * success flag with the user and a KTError; the fourth reports a login or logout with the user.
 */
package com.elmetia.open;

/**
 * The listeners through which account calls report to the game.
 */
public class KTAccountManager {

	public interface KTLoginListener {
		void onLoginResult(boolean success, KTUser user, KTError error);
	}

	public interface KTGameUserLoginListener {
		void onLoginResult(boolean success, String gameUserId, KTUser user, KTError error);
	}

	public interface OnLoginStatusChangedListener {
		void onLoginStatusChanged(boolean loggedIn, KTUser user);
	}

	public interface OnSetNicknameListener {
		void onSetNicknameResult(boolean success, String nickname, KTUser user, KTError error);
	}
}
