/*
 * Collects the rewards of a deeplink message, one KTRewardItem per element of the "contents"
 * array, in array order.
 */
package com.elmetia.community;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elmetia.open.KTRewardItem;

/**
 * The rewards a deeplink message grants.
 */
public class RewardResult implements LikeRecord {

	public ArrayList<KTRewardItem> rewards = new ArrayList<KTRewardItem>();

	@Override
	public void fromJSON(JSONObject json, String key) {
		// A null json or a missing array leaves rewards as it was.
		JSONArray contents = json == null ? null : json.optJSONArray("contents");
		for (int i = 0, n = contents == null ? 0 : contents.length(); i < n; i++) {
			rewards.add(KTRewardItem.createFromJSON(contents.optJSONObject(i)));
		}
	}
}
