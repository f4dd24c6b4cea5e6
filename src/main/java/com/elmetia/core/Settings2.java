package com.elmetia.core;

/**
 * The SDK's own settings, set at start.
 */
public class Settings2 {
	/** 0 for the China servers, any other value for the international ones. */
	public static int region;
	/** Which binding the logout warning of the account settings asks for: true the account, false the phone. */
	public static boolean enabled;
	/** Whether the language puts a space between words. */
	public static boolean wordSpacing = true;

	public static int getRegion() {
		return region;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static boolean useWordSpacing() {
		// This is true unless the start turns it off. The other settings default to 0 and false.
		return wordSpacing;
	}
}
