/*
 * Resolves avatar bitmaps through one process-wide BitmapMemoryCache and a BitmapCache loader that
 * share that cache, both created lazily. loadAvatar answers from memory only, falling back to a
 * bundled default avatar cached under a key chosen by isRoundStyle. loadAvatarAsync first tries
 * that memory lookup and only on a miss asks the loader to fetch the URL, storing any result in
 * the shared cache before invoking the caller's callback. All four static methods are synchronized
 * on the class, so lazy creation and lookups are serialized.
 */
package com.elmetia.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.lanvotec.util.bitmap.BitmapCache;
import com.lanvotec.util.bitmap.BitmapCallback;
import com.lanvotec.util.bitmap.BitmapMemoryCache;
import com.elmetia.res.Res;

public class AvatarLoader {
    private static BitmapCache loader;
    private static BitmapMemoryCache memoryCache;

    /**
     * Never fetches anything: a URL is looked up only in the memory cache, and a miss returns null
     * unless returnDefault asks for the default avatar instead.
     */
    public static synchronized Bitmap loadAvatar(Context context, String url, boolean returnDefault, boolean isRoundStyle) {
        String key;
        Bitmap bitmap = null;
        if (url != null) {
            bitmap = getMemoryCache().get(url);
            if (bitmap == null && returnDefault) {
                // Recurses with a null URL to obtain the default bitmap of the same style.
                bitmap = loadAvatar(context, null, false, isRoundStyle);
            }
        } else {
            // Both keys hold a bitmap decoded from the same drawable; isRoundStyle only chooses
            // the cache entry.
            if (isRoundStyle) {
                key = "default_avatar_circle";
            } else {
                key = "default_avatar";
            }
            // The default avatar is cached under its own key once decoded
            bitmap = getMemoryCache().get(key);
            if (bitmap == null) {
                bitmap = ((BitmapDrawable) context.getResources().getDrawable(Res.DrawableRes.defaultAvatar)).getBitmap();
                getMemoryCache().put(key, bitmap);
            }
        }
        return bitmap;
    }

    public static synchronized BitmapMemoryCache getMemoryCache() {
        if (memoryCache == null) {
            memoryCache = new BitmapMemoryCache(10, 20);
        }
        return memoryCache;
    }

    /**
     * A null URL resolves to the default avatar in the first step and is delivered at once; an
     * empty non-null URL misses the cache and is reported as a null bitmap without a fetch.
     */
    public static synchronized void loadAvatarAsync(Context context, final String url, final BitmapCallback callback, boolean isRoundStyle) {
        Bitmap bitmap = loadAvatar(context, url, false, isRoundStyle);
        if (bitmap != null) {
            if (callback != null) {
                callback.onBitmapLoaded(bitmap);
            }
            return;
        }
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onBitmapLoaded(null);
            }
        } else {
            // Only a non-empty URL missing from memory reaches the network loader.
            getLoader().loadBitmap(url, new BitmapCallback() {
                @Override
                public void onLoadFailed() {
                    if (callback != null) {
                        callback.onLoadFailed();
                    }
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    if (bitmap != null) {
                        // Successful fetches are cached under the URL, so the next loadAvatar call
                        // for it answers from memory; getLoader has already created memoryCache by
                        // this point.
                        memoryCache.put(url, bitmap);
                        if (callback != null) {
                            callback.onBitmapLoaded(bitmap);
                        }
                    } else if (callback != null) {
                        callback.onBitmapLoaded(bitmap);
                    }
                }
            });
        }
    }

    /**
     * The loader is given the shared memory cache when created, so it and loadAvatar use the same
     * entries.
     */
    public static synchronized BitmapCache getLoader() {
        if (loader == null) {
            loader = new BitmapCache();
            loader.setMemoryCache(getMemoryCache());
        }
        return loader;
    }
}
