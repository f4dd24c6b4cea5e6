package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.lanvotec.foundation.Foundation;
import com.lanvotec.imagecache.ImageCache;
import com.lanvotec.util.KTLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads bitmaps by URL: from its memory cache, else from the disk cache (ImageCache), else by
 * downloading them (then kept on disk too). Loads run on a few shared threads and callbacks come
 * on the main thread, except for a memory hit, which is answered at once.
 */
public class BitmapCache {

	/** Turns a loaded bitmap into the one that is kept and delivered, e.g. a round avatar. */
	public interface BitmapProcessor {
		Bitmap process(String key, Bitmap bitmap);
	}

	/**
	 * Three threads are shared by every BitmapCache, and loads beyond that wait in line.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * By default 10 bitmaps are held and 20 more are kept softly.
	 */
	private BitmapMemoryCache memoryCache = new BitmapMemoryCache(10, 20);
	private BitmapProcessor processor;
	private boolean useCache = true;
	/** Loaded bitmaps are scaled down to fit these; 0 leaves that side free. */
	private int maxWidth = Foundation.maxImageWidth;
	private int maxHeight = Foundation.maxImageHeight;

	public void setConfig(CacheConfig config) {
		// Replaces the memory cache, so whatever the old one held is dropped.
		memoryCache = new BitmapMemoryCache(config.hardCacheSize, config.softCacheSize);
	}

	public void setMemoryCache(BitmapMemoryCache memoryCache) {
		this.memoryCache = memoryCache;
	}

	public void setMaxSize(int maxWidth, int maxHeight) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	public void setProcessor(BitmapProcessor processor) {
		this.processor = processor;
	}

	/** Without cache, every load downloads and nothing is kept. */
	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	/** The bitmap held in memory for url, or null. */
	public Bitmap get(String url) {
		return memoryCache.get(url);
	}

	public void loadBitmap(String url, BitmapCallback callback) {
		loadScaled(url, maxWidth, maxHeight, callback);
	}

	public void loadScaled(final String url, final int maxWidth, final int maxHeight, final BitmapCallback callback) {
		// A memory hit calls back on the caller's thread without onLoadStarted. A null url skips
		// the lookup.
		Bitmap bitmap = useCache && url != null ? memoryCache.get(url) : null;
		if (bitmap != null) {
			callback.onBitmapLoaded(bitmap);
			return;
		}
		callback.onLoadStarted();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				// A null or empty url fails on the main thread without touching any cache.
				if (url != null && url.length() > 0) {
					// The disk copy is decoded to this call's size, whatever size it was
					// downloaded at.
					bitmap = useCache ? ImageCache.loadCachedImage(url, maxWidth, maxHeight) : null;
					if (bitmap == null) {
						bitmap = download(url, maxWidth, maxHeight);
						if (bitmap != null && useCache) {
							// The unprocessed bitmap goes to disk, so the processor runs again on
							// each disk load.
							ImageCache.cacheImage(url, bitmap, false);
						}
					}
					if (bitmap != null && processor != null) {
						// The processor runs on a pool thread.
						bitmap = processor.process(url, bitmap);
					}
					if (bitmap != null && useCache) {
						// Memory keeps the processed bitmap under the url alone, so loads at
						// different sizes share one entry.
						memoryCache.put(url, bitmap);
					}
				}
				final Bitmap result = bitmap;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							callback.onBitmapLoaded(result);
						} else {
							// Failure covers a bad url, a reply outside 2xx, a decode error and a
							// processor that returns null.
							callback.onLoadFailed();
						}
					}
				});
			}
		});
	}

	/** Empties the memory cache. */
	public void release() {
		memoryCache.clear();
	}

	private static Bitmap download(String url, int maxWidth, int maxHeight) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status outside 200 to 299 fails the load.
			if (conn.getResponseCode() / 100 != 2) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// The whole body is buffered, because optimizeBitmap decodes it twice: bounds first,
			// then pixels.
			while ((len = in.read(buffer)) >= 0) {
				out.write(buffer, 0, len);
			}
			in.close();
			return BitmapUtil.optimizeBitmap(out.toByteArray(), maxWidth, maxHeight);
		} catch (Exception e) {
			KTLog.d("KTBitmapCache", "download failed: " + url, e);
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, including the early return.
				conn.disconnect();
			}
		}
	}
}
