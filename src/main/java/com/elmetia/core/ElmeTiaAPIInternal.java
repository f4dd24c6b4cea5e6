package com.elmetia.core;

import com.elmetia.open.KTError;

/**
 * Listeners of the SDK's calls that the game does not see.
 */
public class ElmeTiaAPIInternal {

	public interface OnResetPasswordListener {
		/**
		 * Reports how a password reset ended, with the username it was for.
		 */
		void onResetPasswordResult(boolean success, String username, KTError error);
	}
}
