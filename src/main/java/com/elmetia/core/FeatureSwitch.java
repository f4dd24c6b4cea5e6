package com.elmetia.core;

/**
 * The features the game allows, one bit each (2048 camera, 4096 photo album, 16384 plugin-error
 * banner, 65536 profile editing, 131072 chat).
 */
public class FeatureSwitch {
	/** The bits of the allowed features, set at start. */
	public static long enabledBits;

	public static boolean isEnabled(long bit) {
		// Every bit of the mask must be set, e.g. 2048|4096 needs both camera and album.
		return (enabledBits & bit) == bit;
	}
}
