/*
 * Lazily created singleton that loads the IStat plugin with factory type 7 and relays statistics
 * calls to it. Each method checks the plugin on the caller's thread and logs and returns if it is
 * null; otherwise it posts the call to the UI thread. init loads the plugin synchronously before
 * posting the plugin's own init, so later calls from background threads queue behind that
 * initialization.
 */
package com.ck.sdk.plugin;

import com.ck.sdk.CKSDK;
import com.ck.sdk.PayParams;
import com.ck.sdk.PluginFactory;
import com.ck.sdk.interfaces.IStat;
import com.ck.sdk.utils.LogUtil;

public class CKStat {

	private static final String TAG = "CKStat";
	private static CKStat instance;

	private IStat statPlugin;

	private CKStat(){
	}

	public static CKStat getInstance() {
		if (instance == null) {
			instance = new CKStat();
		}
		return instance;
	}

	private boolean isNullPlugin() {
		// Returns true when init was not called or the factory gave no plugin.
		if (statPlugin == null) {
			LogUtil.iT(CKStat.TAG, "statPlugin is null");
			return true;
		}
		return false;
	}

	public void init() {
		// Unlike CKAd, the assignment happens on the caller's thread, so calls made right after
		// init already see the plugin.
		statPlugin = (IStat) PluginFactory.getInstance().initPlugin(7);
		if (!isNullPlugin()) {
			CKSDK.getInstance().getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					statPlugin.init();
				}
			});
		}
	}

	public void login(final String channelname) {
		if (!isNullPlugin()) {
			CKSDK.getInstance().getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					statPlugin.login(channelname);
				}
			});
		}
	}

	public void payStart(final PayParams data) {
		if (!isNullPlugin()) {
			CKSDK.getInstance().getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					statPlugin.payStart(data);
				}
			});
		}
	}

	public void paySucess(final PayParams data) {
		if (!isNullPlugin()) {
			CKSDK.getInstance().getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					statPlugin.paySucess(data);
				}
			});
		}
	}

	public void register(final String channelname) {
		if (!isNullPlugin()) {
			CKSDK.getInstance().getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					statPlugin.register(channelname);
				}
			});
		}
	}

	public void setEvent(final String Event) {
		if (!isNullPlugin()) {
			CKSDK.getInstance().getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					statPlugin.setEvent(Event);
				}
			});
		}
	}
}
