/*
 * Checks both layers of the bitmap cache. BitmapMemoryCache is tested on its own, and BitmapCache
 * loads over HTTP from a local server that counts requests, serves a PNG at /a.png and answers 404
 * elsewhere.
 */
package com.lanvotec.util.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

	private static Bitmap bitmap() {
		return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void memoryCacheKeepsRecentHardAndEarlierSoft() {
		// With sizes 1 and 1, only two of the three bitmaps stay. Because a is read just before c
		// is put, b is the one dropped.
		BitmapMemoryCache cache = new BitmapMemoryCache(1, 1);
		Bitmap a = bitmap(), b = bitmap(), c = bitmap();
		cache.put("a", a);
		cache.put("b", b);
		assertSame(a, cache.get("a"));
		cache.put("c", c);
		assertNull(cache.get("b"));
		assertSame(a, cache.get("a"));
		assertSame(c, cache.get("c"));
	}

	@Test
	public void loadDownloadsOnceAndReportsFailure() throws Exception {
		final AtomicInteger requests = new AtomicInteger();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] image = png.toByteArray();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			boolean found = exchange.getRequestURI().getPath().equals("/a.png");
			// A length of -1 sends the 404 with no body, so the missing image yields no bytes.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
			OutputStream out = exchange.getResponseBody();
			if (found) {
				out.write(image);
			}
			out.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			final ArrayList<String> events = new ArrayList<String>();
			BitmapCallback callback = new BitmapCallback() {
				@Override
				public void onLoadStarted() {
					events.add("start");
				}

				@Override
				public void onBitmapLoaded(Bitmap bitmap) {
					events.add(bitmap == null ? "failed" : "loaded");
				}
			};
			BitmapCache cache = new BitmapCache();
			cache.loadBitmap(base + "/a.png", callback);
			cache.loadBitmap(base + "/missing.png", callback);
			// Four events are expected, a start and a result for each of the two loads, within
			// about 5 s.
			for (int i = 0; i < 500 && events.size() < 4; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertNotNull(cache.get(base + "/a.png"));
			// This third load of /a.png is served from the cache: the request count stays at 2,
			// and its start and loaded events are added without any looper idle.
			cache.loadBitmap(base + "/a.png", callback);
			assertEquals(2, requests.get());
			// The two results arrive in whichever order the downloads finish, so only indexes 2
			// and 3 are sorted, which puts failed before loaded.
			Collections.sort(events.subList(2, 4));
			assertEquals("[start, start, failed, loaded, loaded]", events.toString());
		} finally {
			server.stop(0);
		}
	}
}
