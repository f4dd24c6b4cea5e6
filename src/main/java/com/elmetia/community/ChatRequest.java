package com.elmetia.community;

import org.json.JSONObject;

public class ChatRequest implements LikeRecord {
	public boolean targetChatActive;
	public String targetUserId, requestId;
	/**
	 * fromJSON never sets note.
	 */
	public String note;
	
	@Override
	public void fromJSON(JSONObject json, String key) {
		if (json == null) {
			return;
		}

		// Any positive value counts as active.
		this.targetChatActive = json.optInt("target_chat_active") > 0;
		this.targetUserId = json.optString("target_user_id");
		this.requestId = json.optString("request_id");
	}
}
