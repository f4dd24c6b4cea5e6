package com.elmetia.community;

import org.json.JSONObject;

import com.elmetia.core.FeedModel;

/**
 * One friend activity: a user posted a topic or reply, or liked one (type topic, reply,
 * like_topic, like_reply). time is in seconds.
 */
public class TopicModel implements FeedModel, LikeRecord {

	public String type;
	public Topic topic;
	public Reply reply;
	public FriendModel user;
	public long time;

	@Override
	public String getId() {
		// Activity rows have no key, so they cannot be found, refreshed or removed by key.
		return null;
	}

	@Override
	public void fromJSON(JSONObject json, String key) {
		if (json == null) {
			return;
		}
		type = json.optString("type");
		time = json.optLong("time");
		// Each part is set only when present. A missing part stays null, so readers must check it.
		JSONObject obj = json.optJSONObject("topic");
		if (obj != null) {
			topic = Topic.parse(obj);
		}
		obj = json.optJSONObject("reply");
		if (obj != null) {
			reply = Reply.parse(obj);
		}
		obj = json.optJSONObject("user");
		if (obj != null) {
			user = FriendModel.parse(obj);
		}
	}
}
