/*
 * Models a forum topic read from JSON, with its creator, images and an optional share reward. The
 * nested TopicState parses per-user like and favorite flags plus a reply list, and applyTo copies
 * them onto a Topic. replies, detailLoaded, defaultLimit and the expanded fields are not set by
 * fromJSON.
 */
package com.elmetia.community;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elmetia.core.FeedModel;

public class Topic implements FeedModel, LikeRecord {

	public String platform;
	public long topicId;
	public FriendModel creator;
	public String title;
	public String content;
	public int formatType;
	/**
	 * Each Millis field is set together with its seconds field in fromJSON, at 1000 times the
	 * value.
	 */
	public long createTime, createTimeMillis, modifyTime, modifyTimeMillis;
	public boolean topped, locked;
	public int likeCount;
	public boolean liked;
	public boolean favorited;
	public boolean reported;
	public ArrayList<String> images;
	public String url;
	public String shareUrl;
	public ShareReward shareReward;

	public int replyCount;
	public int favoriteCount;
	/**
	 * Assigned only by TopicState.applyTo.
	 */
	public ArrayList<Reply> replies;
	public boolean detailLoaded = false;
	public int defaultLimit = 10;
	/** Display state of a list row: whether the text is expanded, and to how many lines. */
	public boolean expanded;
	public int expandedLines;

	/**
	 * A null json gives a Topic with default values.
	 */
	public static Topic parse(JSONObject json) {
		Topic t = new Topic();
		t.fromJSON(json, null);
		return t;
	}

	@Override
	public String getId() {
		return String.valueOf(topicId);
	}

	@Override
	public void fromJSON(JSONObject json, String key) {
		if (json == null) {
			return;
		}

		platform = json.optString("platform");
		topicId = json.optLong("topic_id");
		// A missing or zero "topic_id" falls back to "click_value": {"click_value": 42} gives
		// topicId 42.
		if (topicId == 0) {
			topicId = json.optLong("click_value");
		}
		JSONObject userJson = json.optJSONObject("creator");
		// creator keeps its previous value when the object is absent.
		if (userJson != null) {
			creator = FriendModel.parse(userJson);
		}
		title = json.optString("title");
		content = json.optString("content");
		formatType = json.optInt("format_type");
		likeCount = json.optInt("like_count");
		createTime = json.optLong("create_time");
		createTimeMillis = createTime * 1000;
		modifyTime = json.optLong("modify_time");
		modifyTimeMillis = modifyTime * 1000;
		topped = json.optInt("topped") > 0;
		locked = json.optInt("locked") > 0;
		url = json.optString("url");
		shareUrl = json.optString("share_url");

		// With no images array but a non-empty "url", images becomes a one-item list holding that
		// url; with neither, images keeps its previous value, null on a fresh instance. url is
		// never null here, because optString returns "" when the key is absent.
		JSONArray imagesJson = json.optJSONArray("images");
		if (imagesJson != null) {
			images = new ArrayList<String>();
			for (int i = 0; i < imagesJson.length(); i++) {
				JSONObject imageJson = imagesJson.optJSONObject(i);
				String image = imageJson.optString("url");
				images.add(image);
			}
		} else if (url.length() > 0) {
			images = new ArrayList<String>();
			images.add(url);
		}

		// shareReward is replaced only when the object is present.
		JSONObject rewardJson = json.optJSONObject("share_reward");
		if (rewardJson != null) {
			shareReward = ShareReward.parse(rewardJson);
		}

		replyCount = json.optInt("reply_count");
		favoriteCount = json.optInt("favorite_count");
		liked = json.optInt("is_liked") > 0;
		reported = json.optInt("is_reported") > 0;
		favorited = json.optInt("is_favorited") > 0;
	}

	/**
	 * Per-user state of one topic; its fields are package-private, so applyTo is how other code
	 * uses them.
	 */
	public static class TopicState implements FeedModel, LikeRecord {
		public long topicId;
		boolean liked, favorited;
		ArrayList<Reply> replies = null;

		TopicState() {
		}

		public String getId() {
			return String.valueOf(topicId);
		}
		
		/**
		 * Overwrites the topic's flags and reply list; if no "replies" array was parsed,
		 * topic.replies becomes null. The list itself is shared, not copied.
		 */
		public void applyTo(Topic topic) {
			topic.favorited = this.favorited;
			topic.liked = this.liked;
			topic.replies = this.replies;
		}

		@Override
		public void fromJSON(JSONObject json, String key) {
			if (json == null) {
				return;
			}
			topicId = json.optLong("topic_id");
			liked = json.optInt("is_liked") > 0;
			favorited = json.optInt("is_favorited") > 0;
			// replies is built only when the array is present; each element goes through
			// Reply.parse.
			JSONArray replyArray = json.optJSONArray("replies");
			if (replyArray != null) {
				replies = new ArrayList<Reply>();
				for (int i = 0; i < replyArray.length(); i++) {
					Reply t = new Reply();
					t = Reply.parse(replyArray.optJSONObject(i));
					replies.add(t);
				}
			}
		}
	}
}
