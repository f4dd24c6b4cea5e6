/*
 * Forwards the host application's attach and create steps to DroidPlugin's PluginHelper so the
 * plugin framework gets set up; configuration changes are ignored.
 */
package com.ck.sdk;

import android.content.Context;
import android.content.res.Configuration;

import com.ck.sdk.utils.LogUtil;
import com.morgoo.droidplugin.PluginHelper;

public class APKPluginProxyApplication implements IApplicationListener {
	private static final String TAG = "APKPluginProxyApplication";
	
	@Override
	public void onProxyCreate() {
		LogUtil.iT(TAG, "被执行了application");
		PluginHelper.getInstance().applicationOnCreate(CKSDK.getInstance().getApplication().getBaseContext());
	}

	@Override
	public void onProxyAttachBaseContext(Context base) {
		PluginHelper.getInstance().applicationAttachBaseContext(base);
	}

	@Override
	public void onProxyConfigurationChanged(Configuration newConfig) {
		
	}

}
