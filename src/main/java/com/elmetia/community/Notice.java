/*
 * Holds one message-box message or notice read from server JSON, and writes it back under the same
 * keys. fromJSON first narrows json through JsonUtils.getObject with key, then fills every field
 * with the opt getters, so missing keys give empty strings and zeros. toJSON puts the same
 * thirteen keys back, so a notice can be stored and read again with fromJSON. expanded and
 * maxLines are neither read nor written by either method.
 */
package com.elmetia.community;

import org.json.JSONException;
import org.json.JSONObject;

import com.lanvotec.util.JsonUtils;
import com.elmetia.core.FeedModel;

/**
 * A message-box message or notice. type names its action (notification, reward, deeplink, invite,
 * gotopic); displayType where it shows (0 popup, 1 banner, 3 interstitial). Times are in seconds.
 */
public class Notice implements FeedModel, LikeRecord {

	public String messageId;
	public String type;
	public int displayType;
	public String title, content, imageUrl, actionUrl, label, promotionText, deeplink;
	/** "0" unread, "1" read, "2" claimed. */
	public String status;
	public String rewardStatus;
	public long time;
	public boolean expanded;
	public int maxLines;

	@Override
	public String getId() {
		return messageId;
	}

	@Override
	public void fromJSON(JSONObject json, String key) {
		json = JsonUtils.getObject(key, json);
		// When no object is found, every field keeps the value it had before the call.
		if (json == null) {
			return;
		}
		messageId = json.optString("msg_id");
		type = json.optString("type");
		displayType = json.optInt("display_type");
		title = json.optString("title");
		content = json.optString("content");
		imageUrl = json.optString("image_url");
		actionUrl = json.optString("action_url");
		label = json.optString("label");
		promotionText = json.optString("promotion_text");
		deeplink = json.optString("deeplink");
		status = json.optString("status");
		rewardStatus = json.optString("reward_status");
		time = json.optLong("time");
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			// put with a null value stores nothing, so a field still null, as on a notice never
			// parsed, leaves its key out of the result.
			json.put("msg_id", messageId);
			json.put("type", type);
			json.put("display_type", displayType);
			json.put("title", title);
			json.put("content", content);
			json.put("image_url", imageUrl);
			json.put("action_url", actionUrl);
			json.put("label", label);
			json.put("promotion_text", promotionText);
			json.put("deeplink", deeplink);
			json.put("status", status);
			json.put("reward_status", rewardStatus);
			json.put("time", time);
		} catch (JSONException e) {
		}
		return json;
	}
}
