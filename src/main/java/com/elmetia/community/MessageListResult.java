package com.elmetia.community;

import org.json.JSONObject;

/**
 * A page of messages, with the offset to ask for the next page from.
 */
public class MessageListResult extends LikeListResponse {

	public String nextOffset;

	public MessageListResult(String listKey, Class<?> itemClass) {
		super(listKey, itemClass);
	}

	@Override
	public void fromJSON(JSONObject json, String key) {
		super.fromJSON(json, key);
		if (json != null) {
			// This is read from the outer json, not the object under key. It is "0" when absent.
			nextOffset = json.optString("next_offset", "0");
		}
	}
}
