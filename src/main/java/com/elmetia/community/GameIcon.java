/*
 * Holds a game's id, icon and link, read from JSON, and uses the game id as its identifier.
 */
package com.elmetia.community;

import org.json.JSONObject;

import com.lanvotec.util.JsonUtils;
import com.elmetia.core.FeedModel;

public class GameIcon implements FeedModel, LikeRecord {
	public String gameId;
	public String icon;
	public String url;

	public String getId() {
		return gameId;
	}

	@Override
	public void fromJSON(JSONObject json, String key) {
		// The object is resolved through JsonUtils.getObject with the key; if that gives null, the
		// previous values remain.
		json = JsonUtils.getObject(key, json);
		if (json == null) {
			return;
		}
		this.gameId = json.optString("game_id");
		this.icon = json.optString("icon");
		this.url = json.optString("url");
	}
}
