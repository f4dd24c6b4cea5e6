/*
 * Reads a leaderboard entry from JSON, with rank and score kept as strings, and converts it into a
 * KTUser for public callers.
 */
package com.elmetia.community;

import android.text.TextUtils;

import com.lanvotec.util.JsonUtils;
import com.elmetia.core.FeedModel;
import com.elmetia.open.KTUser;

import org.json.JSONObject;

public class FriendRank implements FeedModel, LikeRecord {

	public String friendRank, rank, score, userId, nickname, headUrl, loginUserId;
	private int isFriend;
	public int gender;

	@Override
	public void fromJSON(JSONObject json, String key) {
		// The object is first looked up through JsonUtils.getObject with the given key; if that
		// yields null, no field changes.
		json = JsonUtils.getObject(key, json);
		if (json == null) {
			return;
		}
		friendRank = json.optString("friend_rank");
		rank = json.optString("rank");
		score = json.optString("score");
		userId = json.optString("user_id");
		nickname = json.optString("nick_name");
		headUrl = json.optString("head_url");
		loginUserId = json.optString("login_user_id");
		gender = json.optInt("gender");
		isFriend = json.optInt("is_friend");
	}

	public String getId() {
		return friendRank;
	}

	public KTUser toKTUser() {
		KTUser user = new KTUser();
		user.setUserId(userId);
		user.setNickname(nickname);
		user.setHeaderUrl(headUrl);
		user.setScore(score);
		// Falls back to friendRank when rank is empty: rank "" and friendRank "7" give 7. If both
		// are empty the rank is 0, and a non-numeric string makes Long.parseLong throw
		// NumberFormatException.
		String r = rank;
		if (TextUtils.isEmpty(rank)) {
			r = friendRank;
		}
		user.setRank(TextUtils.isEmpty(r) ? 0 : Long.parseLong(r));
		user.setGameUserId(loginUserId);
		user.setGender(gender);
		return user;
	}
}
