package com.lanvotec.util.bitmap;

/**
 * Sizes of a BitmapCache's memory cache, see BitmapMemoryCache.
 */
public class CacheConfig {

	public final int hardCacheSize;
	public final int softCacheSize;

	/**
	 * Read only by BitmapCache.setConfig, which builds a new memory cache from it.
	 */
	public CacheConfig(int hardCacheSize, int softCacheSize) {
		this.hardCacheSize = hardCacheSize;
		this.softCacheSize = softCacheSize;
	}
}
