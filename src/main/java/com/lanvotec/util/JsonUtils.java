package com.lanvotec.util;

import org.json.JSONObject;

public class JsonUtils {

	/** The object under key in json, or json itself when key is null or empty. */
	public static JSONObject getObject(String key, JSONObject json) {
		// A null json is returned as is. A missing key, or a key whose value is not an object,
		// gives null.
		if (key == null || key.length() == 0 || json == null) {
			return json;
		}
		return json.optJSONObject(key);
	}
}
