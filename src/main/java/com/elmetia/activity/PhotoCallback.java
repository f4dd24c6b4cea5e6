package com.elmetia.activity;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Receives the photo GetPhotoActivity got: the bitmap (null when not decoded or cancelled) and
 * its Uri (null when cancelled).
 */
public interface PhotoCallback {

	/**
	 * Called at most once per GetPhotoActivity, on its main thread, just before it finishes.
	 */
	void onPhotoSelected(Bitmap bitmap, Uri uri);
}
