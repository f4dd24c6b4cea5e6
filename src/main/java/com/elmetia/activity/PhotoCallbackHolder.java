package com.elmetia.activity;

/**
 * The callback of the next GetPhotoActivity: set before starting it; the activity takes it (and
 * clears it) when it hands its result on.
 */
public class PhotoCallbackHolder {

	/**
	 * Holds one callback at a time: setting it before an earlier activity delivers replaces that
	 * caller's callback.
	 */
	public static PhotoCallback callback;
}
