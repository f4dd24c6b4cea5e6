package com.lanvotec.plugin;

import android.content.Context;

import java.util.HashMap;

/**
 * A plugin: an outside service (analytics, social networks) that the SDK reaches by the plugin's
 * name. Plugins are found with java.util.ServiceLoader: the application lists their classes in
 * META-INF/services/com.lanvotec.plugin.KTPlugin, and each needs a public no-argument constructor.
 */
public interface KTPlugin {

	/**
	 * The name callers pass to KTPluginExecutor and KTSNS. It must not be null, since lookup calls
	 * equals on it, and it should be unique because the first match wins.
	 */
	String getName(Context context);

	/** Plugins with a higher priority are offered first. */
	int getPriority(Context context);

	/**
	 * A fact the plugin declares, or null. Social-network plugins declare "actions" and "regions"
	 * (String[] of what they do and where: "China", "International"), "targets" (String[] of the
	 * places they share to), "name" / "name.&lt;target&gt;" (String) and "icon.&lt;size&gt;.&lt;target&gt;"
	 * (Drawable), plus their own keys such as "image.type".
	 */
	Object getProperty(Context context, String key);

	/** Runs method with params and answers through callback, which may be null. */
	void execute(Context context, String method, HashMap<String, Object> params, KTPluginExecutor.Callback callback);
}
