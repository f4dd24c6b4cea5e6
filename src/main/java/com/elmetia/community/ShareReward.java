/*
 * Builds the rewards offered for a share from a reply object: "time" read as a long, and one
 * KTRewardItem per element of "contents".
 */
package com.elmetia.community;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elmetia.open.KTRewardItem;

/**
 * The rewards offered for sharing a topic, and the time shown with them.
 */
public class ShareReward {

	public ArrayList<KTRewardItem> rewards = new ArrayList<KTRewardItem>();
	public long time;

	/**
	 * json must not be null, since it is used without a check, unlike the fromJSON methods.
	 */
	public static ShareReward parse(JSONObject json) {
		ShareReward reward = new ShareReward();
		reward.time = json.optLong("time");
		JSONArray contents = json.optJSONArray("contents");
		for (int i = 0, n = contents == null ? 0 : contents.length(); i < n; i++) {
			reward.rewards.add(KTRewardItem.createFromJSON(contents.optJSONObject(i)));
		}
		return reward;
	}
}
