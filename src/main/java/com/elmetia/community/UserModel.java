/*
 * Reads a friend request: its "id", which getId returns as the row key, and the requesting user,
 * parsed only when a "user" object is present.
 */
package com.elmetia.community;

import org.json.JSONObject;

import com.elmetia.core.FeedModel;

/**
 * A friend request: its id and the requesting user.
 */
public class UserModel implements FeedModel, LikeRecord {

	public String id;
	public FriendModel user;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void fromJSON(JSONObject json, String key) {
		if (json == null) {
			return;
		}
		id = json.optString("id");
		JSONObject userJson = json.optJSONObject("user");
		if (userJson != null) {
			user = FriendModel.parse(userJson);
		}
	}
}
