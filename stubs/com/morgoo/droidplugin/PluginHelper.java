package com.morgoo.droidplugin;

import android.content.Context;

/**
 * Stand-in for DroidPlugin's PluginHelper, the start of the plugin host that runs plugin APKs (the
 * ad plugin) inside the app. There is no plugin host here: it hears of the application's start
 * and starts nothing, so its PluginManager never connects.
 */
public class PluginHelper {
	private static final PluginHelper instance = new PluginHelper();

	public static PluginHelper getInstance() {
		return instance;
	}

	public void applicationAttachBaseContext(Context baseContext) {
	}

	public void applicationOnCreate(Context baseContext) {
	}
}
