/*
 * Holds a game's id, name, description and URLs, read from JSON, and uses the id as its
 * identifier.
 */
package com.elmetia.community;

import org.json.JSONObject;

import com.elmetia.core.FeedModel;

public class GameModel implements FeedModel, LikeRecord {
	public String id;
	public String name;
	public String description;
	public String iconUrl;
	public String downloadUrl;

	public static final GameModel parse(JSONObject json) {
		GameModel m = new GameModel();
		m.load(json);
		return m;
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	/**
	 * Passes "" as the name argument, which fromJSON does not use.
	 */
	void load(JSONObject data) {
		fromJSON(data, "");
	}

	/**
	 * Reads json with no null check, so callers must pass a non-null object; absent keys become
	 * "".
	 */
	@Override
	public void fromJSON(JSONObject json, String name) {
		this.id = json.optString("id");
		this.name = json.optString("name");
		this.description = json.optString("description");
		this.iconUrl = json.optString("icon_url");
		this.downloadUrl = json.optString("download_url");
	}
}
