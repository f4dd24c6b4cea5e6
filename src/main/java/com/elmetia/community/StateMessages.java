package com.elmetia.community;

import org.json.JSONObject;

/**
 * The reply to a state-messages query; no field of it is read.
 */
public class StateMessages implements LikeRecord {

	/**
	 * Any json, null included, parses to an empty model.
	 */
	@Override
	public void fromJSON(JSONObject json, String key) {
	}
}
