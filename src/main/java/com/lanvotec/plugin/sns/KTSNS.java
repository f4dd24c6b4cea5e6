package com.lanvotec.plugin.sns;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The social-network plugins: the plugins declaring an "actions" property (see
 * KTPlugin.getProperty). Sign-in, user info, friends, sharing and sign-out run as the plugin
 * methods "authorize", "requestUserInfo", "requestFriends", "postStatus" and "logout".
 */
public class KTSNS {

	private static boolean declares(KTPlugin plugin, Context context, String key, String value) {
		Object values = plugin.getProperty(context, key);
		// A property that is missing or not a String[] counts as not declared.
		return values instanceof String[] && Arrays.asList((String[]) values).contains(value);
	}

	/** The plugins for region ("China" or "International") that can do action. */
	public static ArrayList<KTPlugin> pluginsWithActionSupported(Context context, String action, String region) {
		ArrayList<KTPlugin> result = new ArrayList<KTPlugin>();
		for (KTPlugin plugin : KTPluginExecutor.getPlugins()) {
			// A plugin must declare both the action and the region; one without "regions" is never
			// returned.
			if (declares(plugin, context, "actions", action) && declares(plugin, context, "regions", region)) {
				result.add(plugin);
			}
		}
		return result;
	}

	public static boolean isActionSupported(Context context, String sns, String action) {
		KTPlugin plugin = KTPluginExecutor.getPlugin(context, sns);
		return plugin != null && declares(plugin, context, "actions", action);
	}

	/** The property key of the plugin named sns, or null. */
	public static Object getProperty(Context context, String sns, String key) {
		KTPlugin plugin = KTPluginExecutor.getPlugin(context, sns);
		return plugin == null ? null : plugin.getProperty(context, key);
	}

	public static String[] shareableTargets(Context context, String sns) {
		Object targets = getProperty(context, sns, "targets");
		// A missing plugin or missing targets gives an empty array, never null.
		return targets instanceof String[] ? (String[]) targets : new String[0];
	}

	/** The shown name of target of sns, or of sns itself when target is null. */
	public static String localizedName(Context context, String sns, String target) {
		// Null when the plugin or the name is missing. A property that is not a String throws
		// ClassCastException.
		return (String) getProperty(context, sns, target == null ? "name" : "name." + target);
	}

	/** The icon of target of sns in size ("small", "medium", "large"). */
	public static Drawable localizedIcon(Activity activity, String sns, String size, String target) {
		// target is joined as it is: a null target makes the key "icon.<size>.null".
		return (Drawable) getProperty(activity, sns, "icon." + size + "." + target);
	}

	/**
	 * Shares to target of sns: content with link and title, and image, which is a URL or file path
	 * (String), a Bitmap, JPEG bytes or null, as the plugin's "image.path.type" asks.
	 */
	public static void postStatus(Activity activity, String sns, String target, String link, String content,
			Object image, String title, KTPluginExecutor.Callback callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("target", target);
		params.put("link", link);
		params.put("content", content);
		// Null values are put as they are, so the plugin always gets all five keys.
		params.put("image", image);
		params.put("title", title);
		// When sns is not installed, this fails through callback with PLUGIN_NOT_FOUND. Whether
		// the plugin supports sharing is not checked first.
		KTPluginExecutor.execute(activity, sns, "postStatus", params, callback);
	}

	/** Signs in to sns; success gives a KTSNSAccount. */
	public static void authorize(Context context, String sns, KTPluginExecutor.Callback callback) {
		// Each call gets its own empty map, so a plugin can fill it without affecting other calls.
		KTPluginExecutor.execute(context, sns, "authorize", new HashMap<String, Object>(), callback);
	}

	/** Success gives the signed-in KTSNSUser of sns. */
	public static void requestUserInfo(Context context, String sns, KTPluginExecutor.Callback callback) {
		KTPluginExecutor.execute(context, sns, "requestUserInfo", new HashMap<String, Object>(), callback);
	}

	/** Success gives the signed-in user's friends on sns, an ArrayList of KTSNSUser. */
	public static void requestFriends(Context context, String sns, KTPluginExecutor.Callback callback) {
		KTPluginExecutor.execute(context, sns, "requestFriends", new HashMap<String, Object>(), callback);
	}

	/** Signs out of every social network that can. */
	public static void logoutAll(Context context) {
		for (KTPlugin plugin : KTPluginExecutor.getPlugins()) {
			if (declares(plugin, context, "actions", "logout")) {
				// No callback, so sign-out failures go unreported. Plugins without "logout" among
				// their actions are skipped.
				plugin.execute(context, "logout", new HashMap<String, Object>(), null);
			}
		}
	}
}
