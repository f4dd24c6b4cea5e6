/*
 * Holds activity counters read from one JSON object by fromJSON and exposes some of them, plus the
 * time, through getters.
 */
package com.elmetia.community;

import org.json.JSONObject;

import com.elmetia.core.FeedModel;

public class ActivityStats implements FeedModel, LikeRecord {

	private long time;
	private int topicReplyCount, topicLikeCount, imageReplyCount,
			imageLikeCount, replyLikeCount;

	/**
	 * Returns null, so these stats carry no identifier of their own.
	 */
	public String getId() {
		return null;
	}
	
	public long getTime() {
		return time;
	}
	
	public int getTopicReplyCount() {
		return topicReplyCount;
	}
	
	public int getTopicLikeCount() {
		return topicLikeCount;
	}

	public int getReplyLikeCount() {
		return replyLikeCount;
	}

	@Override
	public void fromJSON(JSONObject json, String key) {
		// A null object leaves every field at its previous value; absent keys read as zero through
		// optInt and optLong.
		if (json == null) {
			return;
		}
		topicReplyCount = json.optInt("topic_reply_count");
		topicLikeCount = json.optInt("topic_like_count");
		imageReplyCount = json.optInt("image_reply_count");
		imageLikeCount = json.optInt("image_like_count");
		replyLikeCount = json.optInt("reply_like_count");
		time = json.optLong("time");
	}
}
