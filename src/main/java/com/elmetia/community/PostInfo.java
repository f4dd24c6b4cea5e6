/*
 * Pairs a topic with its latest reply, both read from the same JSON object.
 */
package com.elmetia.community;

import org.json.JSONObject;

import com.elmetia.core.FeedModel;

public class PostInfo implements FeedModel, LikeRecord {

	public Topic topic;
	public Reply lastReply;

	@Override
	public String getId() {
		return null;
	}
	
	@Override
	public void fromJSON(JSONObject json, String key) {
		if (json == null) {
			return;
		}
		topic = new Topic();
		// The whole object is parsed as the topic, and the nested "last_reply" object as the
		// reply.
		topic.fromJSON(json, null);
		
		JSONObject replyJson = json.optJSONObject("last_reply");
		// When "last_reply" is absent, lastReply keeps its previous value, which is null on a
		// fresh instance.
		if (replyJson != null) {
			lastReply = new Reply();
			lastReply.fromJSON(replyJson, null);
		}
	}
}
