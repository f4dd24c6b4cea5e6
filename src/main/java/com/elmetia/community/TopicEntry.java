/*
 * Wraps one feed entry and picks its model type from the "type" field.
 */
package com.elmetia.community;

import org.json.JSONObject;

import com.elmetia.core.FeedModel;

public class TopicEntry implements FeedModel, LikeRecord {

	public FeedModel item;
	
	@Override
	public String getId() {
		return null;
	}

	@Override
	public void fromJSON(JSONObject json, String key) {
		if (json == null) {
			return;
		}
		
		String type = json.optString("type");
		// "topic" gives a Topic and "promotion" gives a PostRecord, both parsed with the same json
		// and key. Any other type leaves item unchanged.
		if ("topic".equals(type)) {
			item = new Topic();
			((Topic) item).fromJSON(json, key);
		} else if ("promotion".equals(type)) {
			item = new PostRecord();
			((PostRecord) item).fromJSON(json, key);
		}
	}
}
