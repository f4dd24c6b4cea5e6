package com.elmetia.community;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import com.elmetia.login.LoginUserStore;

/**
 * A stored account for single sign-on: the user and how many verifications of it failed. After
 * two failures it is no longer offered.
 */
public class UserItem implements LikeRecord {

	public FriendModel user;
	private int failedCount;

	public boolean isSSOValid() {
		// Failure counts 0 and 1 are valid. From 2 on the account is not offered.
		return failedCount < 2;
	}

	public int getFailedCount() {
		return failedCount;
	}

	/** A newly logged-in user starts with no failures. */
	public void onUserChanged() {
		// Unlike markVerified, this does not store the entry. The reset is kept only in memory
		// until the next save.
		failedCount = 0;
	}

	public void markFailed(Context context) {
		failedCount++;
		// Each count change is stored right away through LoginUserStore.
		LoginUserStore.saveAccountEntry(context, this);
	}

	public void markVerified(Context context) {
		failedCount = 0;
		LoginUserStore.saveAccountEntry(context, this);
	}

	@Override
	public void fromJSON(JSONObject json, String key) {
		if (json == null) {
			return;
		}
		JSONObject userJson = json.optJSONObject("user");
		if (userJson != null) {
			user = FriendModel.parse(userJson);
		}
		// A missing failed_count reads as 0, so the account counts as valid.
		failedCount = json.optInt("failed_count");
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			if (user != null) {
				// The user key is left out when there is no user, and it then reads back as null.
				json.put("user", user.toJson());
			}
			json.put("failed_count", failedCount);
		} catch (JSONException e) {
		}
		return json;
	}
}
