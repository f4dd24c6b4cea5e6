package com.lanvotec.plugin;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ServiceLoader;

/**
 * Runs plugin methods by plugin name. The installed plugins are loaded once, see KTPlugin.
 */
public class KTPluginExecutor {

	public interface Callback {
		void onExecutionSuccess(Object result);

		void onExecutionFailure(KTPluginError error);
	}

	/**
	 * Loaded once and shared; plugins that become available later are not seen. The list itself is
	 * returned, so changes by callers affect everyone.
	 */
	private static ArrayList<KTPlugin> plugins;

	public static synchronized ArrayList<KTPlugin> getPlugins() {
		if (plugins == null) {
			plugins = new ArrayList<KTPlugin>();
			// Uses the loader of KTPlugin, not the thread's context loader, so the services file
			// must be visible to that loader.
			for (KTPlugin plugin : ServiceLoader.load(KTPlugin.class, KTPlugin.class.getClassLoader())) {
				plugins.add(plugin);
			}
		}
		return plugins;
	}

	/** The installed plugin named name, or null. */
	public static KTPlugin getPlugin(Context context, String name) {
		for (KTPlugin plugin : getPlugins()) {
			if (plugin.getName(context).equals(name)) {
				return plugin;
			}
		}
		return null;
	}

	/** Runs method of the plugin named pluginId; callback may be null. */
	public static void execute(Context context, String pluginId, String method, HashMap<String, Object> params,
			Callback callback) {
		KTPlugin plugin = getPlugin(context, pluginId);
		if (plugin != null) {
			plugin.execute(context, method, params, callback);
		} else if (callback != null) {
			// Without a callback, a missing plugin goes unreported.
			callback.onExecutionFailure(new KTPluginError(KTPluginError.PLUGIN_NOT_FOUND,
					"Plugin " + pluginId + " is not installed", "No plugin named " + pluginId + " was found",
					"List the plugin's class in META-INF/services/com.lanvotec.plugin.KTPlugin"));
		}
	}
}
