package com.elmetia.tools;

import com.lanvotec.util.PreferenceUtil;
import com.elmetia.core.AppContext;

/**
 * The user's sound switch of the account settings, kept in the preference "kt_sound" (on unless
 * turned off).
 */
public class SoundSettings {

	public static void setEnabled(boolean enabled) {
		// Read again on every SoundPlayer.play, so a change applies to the next sound.
		PreferenceUtil.putBoolean(AppContext.getContext(), "kt_sound", enabled);
	}

	public static boolean isEnabled() {
		return PreferenceUtil.getPreferences(AppContext.getContext()).getBoolean("kt_sound", true);
	}
}
