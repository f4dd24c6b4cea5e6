/*
 * Reads whether a game has a pending reward, and if so the message id and the reward items built
 * by KTRewardItem.createFromJSON.
 */
package com.elmetia.community;

import com.lanvotec.util.JsonUtils;
import com.elmetia.open.KTRewardItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elmetia.core.FeedModel;

public class RewardStatus implements FeedModel, LikeRecord {

	public int gameId;
	public boolean hasReward;
	public ArrayList<LikeRecord> rewards;
	public String msgId;

	@Override
	public void fromJSON(JSONObject json, String key) {
		// The object is resolved through JsonUtils.getObject with the key; if that gives null, no
		// field changes.
		json = JsonUtils.getObject(key, json);
		if (json == null) {
			return;
		}
		gameId = json.optInt("game_id");
		hasReward = json.optInt("has_reward") > 0;
		JSONObject reward = json.optJSONObject("reward");
		// Without a "reward" object, msgId and rewards keep their previous values, so rewards is
		// null on a fresh instance even when hasReward is true.
		if (reward != null) {
			msgId = reward.optString("msg_id");
			JSONArray contents = reward.optJSONArray("contents");
			int contentsLen = contents == null ? 0 : contents.length();
			rewards = new ArrayList<LikeRecord>();
			for (int i = 0; i < contentsLen; i++) {
				JSONObject content = contents.optJSONObject(i);
				rewards.add(KTRewardItem.createFromJSON(content));
			}
		}
	}

	/**
	 * Returns null, so this status has no identifier of its own.
	 */
	public String getId() {
		return null;
	}
}
