package com.elmetia.core;

import android.app.Activity;
import android.content.Context;

import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.plugin.KTPluginError;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Holds the game Activity the community SDK runs in, and the plugin errors met so far, keyed by
 * plugin name.
 */
public class AppContext {
	private static Activity activity;
	/**
	 * Errors are listed per plugin name, and a plugin may have several.
	 */
	private static final Hashtable<String, ArrayList<KTPluginError>> errors = new Hashtable<String, ArrayList<KTPluginError>>();

	/** Called by the SDK's start with the game Activity. */
	public static void init(Activity gameActivity) {
		activity = gameActivity;
	}

	public static Context getContext() {
		// This is null until init, and callers such as BaseListItem.getDrawable use it without
		// checking.
		return activity;
	}

	public static Hashtable<String, ArrayList<KTPluginError>> getErrors() {
		return errors;
	}

	/** One line per plugin error: the plugin, what failed, why, and what to do. */
	public static String buildErrorMessage(Context context) {
		// Each error is one line, e.g. "name: description (reason) suggestion". Plugins come in
		// the Hashtable's order, not the order they were added.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ArrayList<KTPluginError>> entry : errors.entrySet()) {
			for (KTPluginError error : entry.getValue()) {
				sb.append(entry.getKey()).append(": ").append(error.description);
				if (error.failureReason != null) {
					sb.append(" (").append(error.failureReason).append(')');
				}
				if (error.recoverySuggestion != null) {
					sb.append(' ').append(error.recoverySuggestion);
				}
				sb.append('\n');
			}
		}
		// trim drops the last newline. With no errors the message is empty.
		return sb.toString().trim();
	}

	/** Tells the SDK's parts that the game is running again. */
	public static void resumeApp() {
		NotificationCenter.postNotification("kt.activity.resume");
	}
}
