package com.morgoo.droidplugin;

import android.content.Context;

import com.morgoo.droidplugin.pm.PluginManager;

/**
 * Stand-in for DroidPlugin's PluginHelper, the start of the plugin host that runs plugin APKs (the
 * ad plugin) inside the app. There is no plugin host here: the application's start connects its
 * PluginManager.
 */
public class PluginHelper {
	private static final PluginHelper instance = new PluginHelper();

	public static PluginHelper getInstance() {
		return instance;
	}

	public void applicationAttachBaseContext(Context baseContext) {
	}

	public void applicationOnCreate(Context baseContext) {
		PluginManager.getInstance().connect(baseContext);
	}
}
