/*
 * Reads a single success count from a JSON object; a null object leaves the previous count
 * unchanged.
 */
package com.elmetia.community;

import org.json.JSONObject;

public class BatchResult implements LikeRecord {

	public int successCount;

	@Override
	public void fromJSON(JSONObject json, String key) {
		if (json == null) {
			return;
		}

		successCount = json.optInt("success_count");
	}
}
