/*
 * Keeps app-wide configuration in static fields shared by the whole process. parse fills them from
 * a server JSON string, save persists them to shared preferences, and load reads them back and,
 * when the raw JSON was stored, runs parse again. When parse has stored the raw JSON, save writes
 * only that string, Base64-encoded; otherwise it writes the individual keys that load falls back
 * to. Each parse call, successful or not, ends by posting a "kt.bi.updated" notification.
 * isEnabled reports true only after a parse has run to the end.
 */
package com.elmetia.community;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryRegistry {

	/**
	 * One report reason; parse fills type and name, while selected is left for callers to set.
	 */
	public static class ReportType {
		public String type, name;
		public boolean selected; 

		public void parse(JSONObject json) {
			if (json == null) {
				return;
			}
			type = json.optString("rtype");
			name = json.optString("name");
		}
	}

	/**
	 * One topic category, read from an element of topic_config.category_list.
	 */
	public static class CategoryInfo {
		public int id;
		public String name;

		public void parse(JSONObject json) {
			if (json == null) {
				return;
			}
			id = json.optInt("id"); 
			name = json.optString("name");
		}
	}

	/**
	 * Last string that parsed as a JSON object; it is set before the fields are read, so it holds
	 * the new string even if a later step of parse throws.
	 */
	public static String rawJson;

	/**
	 * Becomes true only when parse reaches its end without an exception, and is never reset to
	 * false.
	 */
	private static boolean initialized;
	/**
	 * Defaults to true; parse turns it off only when "enabled" is exactly "off".
	 */
	private static boolean enabled = true;
	/**
	 * Keyed by the SWITCH_ constants and filled only from a "switches" object.
	 */
	private static Hashtable<Integer, Boolean> switches = new Hashtable<Integer, Boolean>();
	
	public static ArrayList<CategoryInfo> topicCategories = new ArrayList<CategoryInfo>();
	public static ArrayList<ReportType> reportTypes = new ArrayList<ReportType>();

	public static String analyticsKeyKt, analyticsKeyGame, chatAppKey,
			serverSetting;
	public static int appType, gameId, gameGroupId;
	public static String appName, appIconUrl, appDownloadUrl;
	public static boolean enabledFlag;
	public static int selectedCategory;

	/**
	 * If rawJson is non-empty, only its Base64-encoded UTF-8 bytes are written and an encoding
	 * failure is swallowed. Otherwise empty analytics keys leave stored values alone, but an empty
	 * chat key removes the stored one. The editor is committed in both cases.
	 */
	public synchronized static void save(Context context) {
		SharedPreferences.Editor editor = PreferenceUtil.getEditor(context);
		if (!TextUtils.isEmpty(rawJson)) {
			try {
				editor.putString("kt_app_baseinfo", Base64.encodeToString(
						rawJson.getBytes("utf-8"), Base64.DEFAULT));
			} catch (Exception e) {
			}
		} else {
			if (!TextUtils.isEmpty(analyticsKeyGame)) {
				editor.putString("kt_analytics_appkey_for_game",
						analyticsKeyGame);
			}
			if (!TextUtils.isEmpty(analyticsKeyKt)) {
				editor.putString("kt_analytics_appkey_for_kt", analyticsKeyKt);
			}
			if (!TextUtils.isEmpty(chatAppKey)) {
				editor.putString("kt_chat_appkey_for_game", chatAppKey);
			} else {
				editor.remove("kt_chat_appkey_for_game");
			}
		}
		PreferenceUtil.commit(editor);
	}

	public static void parse(String jsonString) {
		// An empty string is only logged here; the JSONObject constructor below then fails, and
		// the catch logs that too.
		if (TextUtils.isEmpty(jsonString)) {
			KTLog.d("KTBaseInfo", "Parse KT base info failed! empty string");
		}

		try {
			JSONObject json = new JSONObject(jsonString);
			CategoryRegistry.rawJson = jsonString;
			KTLog.v("KTBaseInfo", "-----base info received");
			enabled = !"off".equals(json.optString("enabled"));

			serverSetting = json.optString("s_s");

			chatAppKey = json.optString("chat_app_key");

			// Without an app_info object, the previous app fields are kept.
			JSONObject appInfoJson = json.optJSONObject("app_info");
			if (appInfoJson != null) {
				appType = appInfoJson.optInt("app_type");
				gameId = appInfoJson.optInt("game_id");
				gameGroupId = appInfoJson.optInt("game_groupid");
				appName = appInfoJson.optString("app_name");
				appIconUrl = appInfoJson.optString("app_icon_url");
				appDownloadUrl = appInfoJson.optString("app_download_url");
			}

			JSONObject cpSetting = json.optJSONObject("switches");
			if (cpSetting != null) {
				if (switches != null) {
					switches.put(SWITCH_CP_ICON,
							isOn(cpSetting.optString("cp_icon")));
					switches.put(SWITCH_MOREGAME,
							isOn(cpSetting.optString("cp_moregame")));
					switches.put(SWITCH_CP_USERGAME,
							isOn(cpSetting.optString("cp_usergame")));
				}
			}

			JSONObject topicConfig = json.optJSONObject("topic_config");
			if (topicConfig != null) {
				JSONArray categoryList = topicConfig
						.optJSONArray("category_list");
				if (categoryList != null) {
					// The old categories are cleared only when a new category_list array is
					// present; getJSONObject throws on a non-object element, which ends parse with
					// the categories added so far and leaves initialized unchanged.
					topicCategories.clear();
					for (int i = 0, n = categoryList.length(); i < n; i++) {
						CategoryInfo ci = new CategoryInfo();
						ci.parse(categoryList.getJSONObject(i));
						topicCategories.add(ci);
					}
				}
			}

			JSONArray rtypesArray = json.optJSONArray("report_types");
			if (rtypesArray != null) {
				// The same replacement and failure rules apply to report types as to categories.
				reportTypes.clear();
				for (int i = 0, n = rtypesArray.length(); i < n; i++) {
					ReportType rt = new ReportType();
					rt.parse(rtypesArray.getJSONObject(i));
					reportTypes.add(rt);
				}
			}

			JSONObject analytics = json.optJSONObject("thirdparty_keys");
			if (analytics != null) {
				analyticsKeyKt = analytics.optString("analytics_elmetia");
				analyticsKeyGame = analytics.optString("analytics_game");
			}
			initialized = true;
		} catch (Exception e) {
			KTLog.e("KTBaseInfo", "Parse KT base info failed!", e);
		}
		// Posted on failure as well, so listeners must check isInitialized or isEnabled.
		NotificationCenter.postNotification(
				new Notification("kt.bi.updated"));
	}

	public final static boolean isEnabled() {
		return enabled && initialized;
	}

	public static final int SWITCH_CP_ICON = 0, SWITCH_MOREGAME = 1,
			SWITCH_CP_USERGAME = 2;

	/**
	 * Returns false for an unknown switch or before any switches were parsed.
	 */
	public static boolean isSwitchOn(int which) {

		Object set = switches.get(which);
		return set != null ? (Boolean) set : false;
	}

	/**
	 * Prefers the stored raw JSON: once decoded, it is passed to parse and the individual keys are
	 * not read. The separate keys are read only when no raw JSON is stored or UTF-8 decoding
	 * fails.
	 */
	public synchronized static void load(Context context) {
		SharedPreferences prefs = PreferenceUtil.getPreferences(context);
		String json = prefs.getString("kt_app_baseinfo", null);
		if (!TextUtils.isEmpty(json)) {
			byte[] decoded = Base64.decode(json, Base64.DEFAULT);
			try {
				String jsonstr = new String(decoded, "utf-8");
				parse(jsonstr);
				return;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		analyticsKeyKt = prefs.getString("kt_analytics_appkey_for_kt", null);
		analyticsKeyGame = prefs.getString("kt_analytics_appkey_for_game", null);
		chatAppKey = prefs.getString("kt_chat_appkey_for_game", null);
	}

	/** True while no topic category is known, so the category list still has to arrive. */
	public static boolean needsCategoryLoad() {
		return topicCategories.isEmpty();
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Matches only the exact lowercase "on"; any other value, including "", is off.
	 */
	private static boolean isOn(String s) {
		return "on".equals(s);
	}
}
