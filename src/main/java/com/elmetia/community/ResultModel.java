package com.elmetia.community;

import org.json.JSONObject;

/**
 * The reply of a request whose only outcome is success or failure; no field of it is read.
 */
public class ResultModel implements LikeRecord {

	/**
	 * Any json, null included, is accepted and leaves nothing set.
	 */
	@Override
	public void fromJSON(JSONObject json, String key) {
	}
}
