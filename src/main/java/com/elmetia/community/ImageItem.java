/*
 * Reads a user's public profile fields and the list of authorized games from JSON, and parses each
 * game entry as a GameIcon.
 */
package com.elmetia.community;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elmetia.core.FeedModel;

public class ImageItem implements FeedModel, LikeRecord {

	private String userId, username, nickname, headUrl;
	private ArrayList<GameIcon> games;

	/**
	 * Returns null, so this item has no identifier of its own.
	 */
	public String getId() {
		return null;
	}

	public String getUserId() {
		return userId;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public ArrayList<GameIcon> getGames() {
		return games;
	}

	/**
	 * Needs a non-null json. games is replaced by a new list on each call, and the list is empty
	 * when "authorized_games" is missing.
	 */
	@Override
	public void fromJSON(JSONObject json, String key) {
		userId = json.optString("user_id");
		nickname = json.optString("nickname");
		headUrl = json.optString("head_url");
		username = json.optString("username");

		JSONArray jsonArray = json.optJSONArray("authorized_games");
		int contentsLen = jsonArray == null ? 0 : jsonArray.length();
		games = new ArrayList<GameIcon>();
		for (int i = 0; i < contentsLen; i++) {
			GameIcon content = new GameIcon();
			JSONObject icos = jsonArray.optJSONObject(i);
			// Each entry is passed with a null key, so GameIcon.fromJSON resolves it through
			// JsonUtils.getObject.
			content.fromJSON(icos, null);
			games.add(content);
		}
	}
}
