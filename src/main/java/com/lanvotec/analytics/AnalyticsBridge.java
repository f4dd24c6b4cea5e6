/*
 * Forwards analytics calls (session start and end, events, debug logging and channel) to a plugin
 * through KTPluginExecutor. Each public method has a WithPlugin twin that takes the plugin ID
 * explicitly, and the short forms pass the default ID held in pluginId. Every call packs its
 * arguments into a HashMap under fixed keys and names the plugin method as a string. It passes
 * null as the last argument of execute.
 */
package com.lanvotec.analytics;

import android.content.Context;

import com.lanvotec.plugin.KTPluginExecutor;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsBridge {
	/**
	 * Default plugin ID used by every method without a pluginId parameter; in the WithPlugin
	 * methods the parameter of the same name hides it.
	 */
	private static String pluginId = "um4kt";

	public static final void noop(int mode) {
	}

	// 统计开始
	public static final void startSession(final Context context, final String appID) {
		startSessionWithPlugin(context,pluginId,appID);
	}

	public static final void startSessionWithPlugin(final Context context,final String pluginId, final String appID) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The appID argument is sent under the key appKey, the same key that logEvent and
		// endSession use.
		params.put("appKey", appID);

		KTPluginExecutor.execute(context, pluginId, "startSession", params, null);
	}

	// 统计标准事件
	public static final void logEvent(final Context context, final String appKey,
			final String eventId, final Map<String, String> paramsMap) {

		AnalyticsBridge.logEventWithPlugin(context, pluginId, appKey, eventId, paramsMap);
	}
	
	public static final void logEventWithPlugin(final Context context,String pluginId, final String appKey,
			final String eventId, final Map<String, String> paramsMap) {

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appKey", appKey);
		params.put("eventId", eventId);
		// When paramsMap is null the params entry is left out entirely rather than sent as null;
		// otherwise the caller's map is stored as is.
		if (paramsMap != null) {
			params.put("params", paramsMap);
		}
		
		KTPluginExecutor.execute(context, pluginId, "logEvent", params, null);
	}

	// 设置debug模式
	public static final void setDebugLogEnabled(final Context context, final boolean isM) {
		AnalyticsBridge.setDebugLogEnabledWithPlugin(context, pluginId, isM);
	}
	
	public static final void setDebugLogEnabledWithPlugin(final Context context, String pluginId, final boolean isM) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The flag is boxed to a Boolean and stored under the key "enabled".
		params.put("enabled", isM);
		
		KTPluginExecutor.execute(context, pluginId, "setDebugLogEnabled", params, null);
	}

	// 统计结束
	public static final void endSession(final Context context, final String appKey) {
		AnalyticsBridge.endSessionWithPlugin(context, pluginId, appKey);
	}

	public static final void endSessionWithPlugin(final Context context, String pluginId, final String appKey) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appKey", appKey);

		KTPluginExecutor.execute(context, pluginId, "endSession", params, null);
	}

	// 设置channel
	public static final void setChannel(final Context context, final String channel) {
		AnalyticsBridge.setChannelWithPlugin(context, pluginId, channel);
	}

	public static final void setChannelWithPlugin(final Context context, String pluginId, final String channel) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("channel", channel);

		KTPluginExecutor.execute(context, pluginId, "setChannel", params, null);
	}

}
