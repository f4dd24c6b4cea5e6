/*
 * Reads one promotion entry of a topic list: its string fields, plus the "url" of each object in
 * the "images" array, kept in array order in imageUrls. expanded and maxLines are not set from the
 * JSON.
 */
package com.elmetia.community;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elmetia.core.FeedModel;

/**
 * A promotion entry in a topic list: a game or app with its images and download link.
 */
public class PostRecord implements FeedModel, LikeRecord {

	public String id;
	public String title, description, iconUrl, downloadUrl;
	public ArrayList<String> imageUrls;
	public boolean expanded;
	public int maxLines;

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
		title = json.optString("title");
		description = json.optString("description");
		iconUrl = json.optString("icon_url");
		downloadUrl = json.optString("download_url");
		// The list is made anew on each parse, so it is empty, not null, when "images" is absent;
		// it stays null only when json was null.
		imageUrls = new ArrayList<String>();
		JSONArray images = json.optJSONArray("images");
		for (int i = 0, n = images == null ? 0 : images.length(); i < n; i++) {
			JSONObject image = images.optJSONObject(i);
			if (image != null) {
				imageUrls.add(image.optString("url"));
			}
		}
	}
}
