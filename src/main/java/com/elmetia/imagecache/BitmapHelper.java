/*
 * Hands out three lazily built, process-wide bitmap caches for avatars, thumbnails and full
 * images, each created on first request with its own CacheConfig and a fixed maximum bitmap size.
 * The static fields are shared state: release() frees the thumbnail and full-image caches, nulls
 * them and the singleton, so the next getter call builds a fresh cache, while the avatar cache is
 * left as is.
 */
package com.elmetia.imagecache;

import com.lanvotec.util.bitmap.BitmapCache;
import com.lanvotec.util.bitmap.CacheConfig;
import com.elmetia.core.AppContext;
import com.elmetia.res.Res;

public class BitmapHelper {
	private static BitmapHelper instance;
	private static BitmapCache avatarCache;
	private static BitmapCache thumbnailCache;
	private static BitmapCache fullImageCache;

	private BitmapHelper() {}

	public static BitmapHelper getInstance() {
		if (instance == null) {
			instance = new BitmapHelper();
		}
		return instance;
	}

	public static BitmapCache getAvatarCache() {
		if (avatarCache == null) {
			avatarCache = new BitmapCache();
			avatarCache.setConfig(new CacheConfig(50, 30));
			avatarCache.setMaxSize(180, 180);
		}
		return avatarCache;
	}
	public static BitmapCache getThumbnailCache() {
		if (thumbnailCache == null) {
			thumbnailCache = new BitmapCache();
			thumbnailCache.setConfig(new CacheConfig(3, 6));
			int dimen = AppContext.getContext().getResources().getDimensionPixelSize(Res.DimenRes.thumbnail_size);
			thumbnailCache.setMaxSize(480, 480);
		}
		return thumbnailCache;
	}
	public static BitmapCache getFullImageCache() {
		if (fullImageCache == null) {
			fullImageCache = new BitmapCache();
			fullImageCache.setConfig(new CacheConfig(1, 2));
			int dimen = AppContext.getContext().getResources().getDimensionPixelSize(Res.DimenRes.full_image_size);
			fullImageCache.setMaxSize(1280, 1280);
		}
		return fullImageCache;
	}
	public static void releaseAll() {
		BitmapHelper.getInstance().release();
	}

	/**
	 * Frees only the full-image cache; setting the field to null makes the next getFullImageCache
	 * call build a new one rather than return the released object.
	 */
	public void releaseFullImageCache() {
        if (fullImageCache != null) {
            fullImageCache.release();
            fullImageCache = null;
        }
    }
	
	/**
	 * Goes through releaseFullImageCache first, then the thumbnail cache; clearing instance means
	 * getInstance afterwards returns a new helper.
	 */
	public void release() {
		releaseFullImageCache();

		if (thumbnailCache != null) {
			thumbnailCache.release();
			thumbnailCache = null;
		}
		if (fullImageCache != null) {
			fullImageCache.release();
			fullImageCache = null;
		}
		instance = null;
	}
}
