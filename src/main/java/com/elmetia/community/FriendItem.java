package com.elmetia.community;

import org.json.JSONObject;

import com.elmetia.core.FeedModel;

/**
 * A friend to pick for an invite: name, avatar, type (1 from another platform), rank and count.
 */
public class FriendItem implements FeedModel, LikeRecord {

	public String avatarUrl, name;
	public int type, rank, count;

	@Override
	public String getId() {
		// Friends have no id, so their rows have a null key and are never found by key in an
		// ItemAdapter.
		return null;
	}

	@Override
	public void fromJSON(JSONObject json, String key) {
		if (json == null) {
			return;
		}
		avatarUrl = json.optString("avatar_url");
		name = json.optString("name");
		type = json.optInt("type");
		rank = json.optInt("rank");
		count = json.optInt("count");
	}
}
