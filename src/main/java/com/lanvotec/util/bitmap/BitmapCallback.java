package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;

/**
 * Hears how a BitmapCache load goes, on the main thread. Override what you need: by default a
 * failed load is reported as onBitmapLoaded(null).
 */
public abstract class BitmapCallback {

	/** The bitmap is not in memory and is being read from disk or downloaded. */
	public void onLoadStarted() {
	}

	/**
	 * bitmap is null after a failure unless onLoadFailed is overridden.
	 */
	public void onBitmapLoaded(Bitmap bitmap) {
	}

	public void onLoadFailed() {
		// Overriding this keeps the null away from onBitmapLoaded.
		onBitmapLoaded(null);
	}
}
