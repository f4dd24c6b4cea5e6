/*
 * Reads the community home page reply into three lists: each element of "topics" and "images"
 * becomes a Topic through readTopics, and each element of "games" becomes a GameModel. fromJSON
 * adds to the lists the fields already hold rather than replacing them, and the getters return
 * those same lists.
 */
package com.elmetia.community;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The community home page: featured topics, image topics and games.
 */
public class MainPageResponse implements LikeRecord {

	private ArrayList<Topic> topics = new ArrayList<Topic>();
	private ArrayList<Topic> images = new ArrayList<Topic>();
	private ArrayList<GameModel> games = new ArrayList<GameModel>();

	public ArrayList<Topic> getTopics() {
		return topics;
	}

	public ArrayList<Topic> getImages() {
		return images;
	}

	public ArrayList<GameModel> getGames() {
		return games;
	}

	@Override
	public void fromJSON(JSONObject json, String key) {
		if (json == null) {
			return;
		}
		// A missing key gives a null array from optJSONArray, which readTopics treats as empty.
		readTopics(json.optJSONArray("topics"), topics);
		readTopics(json.optJSONArray("images"), images);
		JSONArray array = json.optJSONArray("games");
		for (int i = 0, n = array == null ? 0 : array.length(); i < n; i++) {
			JSONObject game = array.optJSONObject(i);
			// Elements that are not objects are skipped, so a list can be shorter than its array.
			if (game != null) {
				games.add(GameModel.parse(game));
			}
		}
	}

	private static void readTopics(JSONArray array, ArrayList<Topic> list) {
		for (int i = 0, n = array == null ? 0 : array.length(); i < n; i++) {
			JSONObject topic = array.optJSONObject(i);
			if (topic != null) {
				list.add(Topic.parse(topic));
			}
		}
	}
}
