package com.ck.sdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.ck.sdk.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The game's application: starts CKSDK and forwards its lifecycle to the application proxies named
 * in the settings (CK_APPLICATION_PROXY, class names separated by commas).
 */
public class CKApplication extends Application {
	private static final String TAG = "CKApplication";

	/**
	 * This run of the app, sent with each event (sid); sid_index numbers the events within it.
	 */
	public static String sessionId;
	public static AtomicInteger sid_index = new AtomicInteger();

	private List<IApplicationListener> proxies = new ArrayList<IApplicationListener>();

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Must come first: it loads the settings that the next line reads.
		CKSDK.getInstance().onAppAttachBaseContext(this, base);
		String names = CKSDK.getInstance().getSDKParams().getString("CK_APPLICATION_PROXY");
		if (names != null) {
			// Blanks around the names are trimmed, so "a.B, c.D" works.
			for (String name : names.split(",")) {
				try {
					// Each proxy needs a public no-argument constructor. One that fails is logged
					// and skipped, and the others still load.
					proxies.add((IApplicationListener) Class.forName(name.trim()).newInstance());
				} catch (Exception e) {
					LogUtil.e(TAG, "application proxy " + name + " can't be created: " + e);
				}
			}
		}
		// All proxies are created before any is called, in the order they are listed.
		for (IApplicationListener proxy : proxies) {
			proxy.onProxyAttachBaseContext(base);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A new session for each process start, set before CKSDK and the proxies run.
		sessionId = UUID.randomUUID().toString();
		CKSDK.getInstance().onAppCreate();
		for (IApplicationListener proxy : proxies) {
			proxy.onProxyCreate();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		for (IApplicationListener proxy : proxies) {
			proxy.onProxyConfigurationChanged(newConfig);
		}
	}
}
