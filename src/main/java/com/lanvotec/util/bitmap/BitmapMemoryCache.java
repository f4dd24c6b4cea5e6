/*
 * Two access-ordered maps form a two-level LRU: entries pushed out of the hard map move into the
 * soft map, and a soft hit moves back. Every method is synchronized, so loader threads and the
 * main thread can use one instance.
 */
package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps in memory by key: the hardCacheSize most recently used ones are held, and the
 * softCacheSize ones pushed out of that before them are kept only while memory allows.
 */
public class BitmapMemoryCache {

	private final LinkedHashMap<String, Bitmap> hardCache;
	private final LinkedHashMap<String, SoftReference<Bitmap>> softCache;

	public BitmapMemoryCache(final int hardCacheSize, final int softCacheSize) {
		softCache = new LinkedHashMap<String, SoftReference<Bitmap>>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest) {
				return size() > softCacheSize;
			}
		};
		hardCache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
				if (size() > hardCacheSize) {
					// With sizes 10 and 20, the 11th key pushes the least recently used one into
					// the soft map; past 20 soft entries, the soft map drops its own eldest.
					softCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
					return true;
				}
				return false;
			}
		};
	}

	public synchronized Bitmap get(String key) {
		Bitmap bitmap = hardCache.get(key);
		if (bitmap == null) {
			SoftReference<Bitmap> ref = softCache.remove(key);
			bitmap = ref == null ? null : ref.get();
			if (bitmap != null) {
				hardCache.put(key, bitmap);
			}
		}
		return bitmap;
	}

	public synchronized void put(String key, Bitmap bitmap) {
		// Drops any soft copy, so a key is kept in only one map.
		softCache.remove(key);
		hardCache.put(key, bitmap);
	}

	public synchronized void clear() {
		hardCache.clear();
		softCache.clear();
	}
}
