package com.ck.sdk;

/**
 * Lifecycle of the game's activity, as CKSDK hands it on (CKSDK.setActivityCallback); every
 * method is a no-op here, so a plugin overrides only what it needs.
 */
public class ActivityCallbackAdapter {

	/**
	 * Called only for the activity given to CKSDK.init; the other activities of the app never
	 * reach these methods.
	 */
	public void onStart() {

	}

	public void onStop() {

	}

	public void onDestroy() {

	}
}
