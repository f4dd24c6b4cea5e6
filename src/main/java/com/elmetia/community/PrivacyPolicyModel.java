package com.elmetia.community;

import org.json.JSONObject;

/**
 * A text page from the server, such as the privacy policy or the account information.
 */
public class PrivacyPolicyModel implements LikeRecord {

	public String content;

	@Override
	public void fromJSON(JSONObject json, String key) {
		// A null json leaves content as it was, which is null on a new model.
		if (json != null) {
			content = json.optString("content");
		}
	}
}
