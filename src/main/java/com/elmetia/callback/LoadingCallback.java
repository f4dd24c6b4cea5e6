package com.elmetia.callback;

/**
 * Told when the user cancels a loading overlay (its cancel button shows when loading lasts).
 */
public interface LoadingCallback {

	void onCancel();
}
