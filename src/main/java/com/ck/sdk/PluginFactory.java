package com.ck.sdk;

import android.app.Activity;

import com.ck.sdk.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * Creates the plugins listed in assets/ck_plugin_config.properties: plugin type (Constants
 * PLUGIN_TYPE_*) = class name. Each plugin class has a public constructor taking the game's
 * activity.
 */
public class PluginFactory {
	private static final String TAG = "PluginFactory";
	private static final String PLUGIN_CONFIG = "ck_plugin_config.properties";
	private static PluginFactory instance;

	private Properties plugins;

	private PluginFactory() {
	}

	public static PluginFactory getInstance() {
		if (instance == null) {
			instance = new PluginFactory();
		}
		return instance;
	}

	/**
	 * A new plugin of the given type, or null when the list has none or it can't be made.
	 */
	public Object initPlugin(int type) {
		// The key is the type as decimal text, so type 2 looks up "2".
		String className = getPlugins().getProperty(String.valueOf(type));
		if (className == null) {
			LogUtil.iT(TAG, "no plugin of type " + type);
			return null;
		}
		try {
			// Each call builds a new plugin. Before CKSDK.init, getContext() is null and the
			// constructor receives null.
			return Class.forName(className.trim()).getConstructor(Activity.class).newInstance(CKSDK.getInstance().getContext());
		} catch (Exception e) {
			LogUtil.e(TAG, "plugin " + className + " of type " + type + " can't be created: " + e);
			return null;
		}
	}

	private Properties getPlugins() {
		// Loaded once on first use. A missing or unreadable file stays an empty list with no
		// retry, so every type then gives null.
		if (plugins == null) {
			plugins = new Properties();
			// Uses the application, so onAppAttachBaseContext must have run first.
			String config = SDKTools.getAssetConfigs(CKSDK.getInstance().getApplication(), PLUGIN_CONFIG);
			if (config == null) {
				LogUtil.e(TAG, PLUGIN_CONFIG + " is missing");
			} else {
				try {
					plugins.load(new StringReader(config));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return plugins;
	}
}
