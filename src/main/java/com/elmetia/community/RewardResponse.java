package com.elmetia.community;

import org.json.JSONObject;

/**
 * Rewards granted by the server, for a message (msgId) or a redeem code, with the request time it
 * answers.
 */
public class RewardResponse extends LikeListResponse {

	public String redeemCode;
	private String msgId;

	public RewardResponse(String listKey, Class<?> itemClass) {
		super(listKey, itemClass);
	}

	/** True when the rewards are for the message id(s) asked for. */
	public boolean isSuccess(String msgId) {
		// A null argument never matches. The stored id comes from the outer json's msg_id.
		return msgId != null && msgId.equals(this.msgId);
	}

	/** True when this reply answers the request made at time. */
	public boolean isValidAt(long time) {
		// The echoed time must equal the request's time exactly, so replies to earlier requests
		// fail this.
		return getTime() == time;
	}

	@Override
	public void fromJSON(JSONObject json, String key) {
		super.fromJSON(json, key);
		if (json != null) {
			// These are read from the outer json, not the object under key.
			redeemCode = json.optString("redeem_code");
			msgId = json.optString("msg_id");
		}
	}
}
