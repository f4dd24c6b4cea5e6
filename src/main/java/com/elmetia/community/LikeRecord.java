package com.elmetia.community;

import org.json.JSONObject;

/**
 * A record read from server JSON: the object under key, or json itself when key is null.
 */
public interface LikeRecord {

	/**
	 * List elements are parsed with key null. Most implementations ignore key altogether.
	 */
	void fromJSON(JSONObject json, String key);
}
