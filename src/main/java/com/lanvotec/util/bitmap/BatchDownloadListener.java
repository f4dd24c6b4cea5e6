package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;

/**
 * Hears the end of BitmapUtil.batchDownload.
 */
public interface BatchDownloadListener {

	/** Every key loaded; bitmaps[i] belongs to keys[i]. */
	void onSuccess(String[] keys, Bitmap[] bitmaps);

	/** At least one key failed to load. */
	void onFailure(String[] keys);
}
