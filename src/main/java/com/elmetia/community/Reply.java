/*
 * Models one reply to a topic, read from JSON, with its creator parsed as a FriendModel, image
 * URLs, counts and an optional nested Topic.
 */
package com.elmetia.community;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elmetia.core.FeedModel;

public class Reply implements FeedModel, LikeRecord {

	public long replyId;
	public long topicId;
	public FriendModel creator;
	public String content;
	public ArrayList<String> images;
	public long createTime;
	public int likeCount;
	public int dislikeCount;
	public Topic topic;
	public int isLiked;
	public int isReported;

	public static final Reply parse(JSONObject json) {
		Reply r = new Reply();
		r.fromJSON(json, null);
		return r;
	}

	/**
	 * The numeric id as a string, so an unparsed reply gives "0".
	 */
	@Override
	public String getId() {
		return String.valueOf(replyId);
	}

	@Override
	public void fromJSON(JSONObject json, String key) {
		if (json == null) {
			return;
		}
		replyId = json.optLong("reply_id");
		topicId = json.optLong("topic_id");
		content = json.optString("content");

		// creator and topic are replaced only when their objects are present; otherwise the
		// previous values stay.
		JSONObject creaJson = json.optJSONObject("creator");
		if (creaJson != null) {
			creator = FriendModel.parse(creaJson);
		}
		// Seconds are turned into milliseconds: 1700 gives 1700000.
		createTime = json.optLong("create_time") * 1000;
		likeCount = json.optInt("like_count");
		dislikeCount = json.optInt("dislike_count");

		// images is rebuilt on every parse from each element's "url", and is empty when the array
		// is missing.
		JSONArray imageArray = json.optJSONArray("images");
		int len = imageArray == null ? 0 : imageArray.length();
		images = new ArrayList<String>();
		for (int i = 0; i < len; i++) {
			JSONObject imageJson = imageArray.optJSONObject(i);
			String image = imageJson.optString("url");
			images.add(image);
		}

		JSONObject topicJson = json.optJSONObject("topic");
		if (topicJson != null) {
			topic = Topic.parse(topicJson);
		}
		// isLiked and isReported keep the raw integers rather than turning them into booleans.
		isLiked = json.optInt("is_liked");
		isReported = json.optInt("is_reported");
	}
}
