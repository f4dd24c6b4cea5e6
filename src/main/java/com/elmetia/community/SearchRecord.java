package com.elmetia.community;

import org.json.JSONObject;

/**
 * A search keyword: a hot keyword or suggestion from the server, or a search history entry.
 */
public class SearchRecord implements LikeRecord {

	public String keyword;

	@Override
	public void fromJSON(JSONObject json, String key) {
		// A null json, which TopicTipsResult passes for non-object elements, leaves keyword null.
		if (json != null) {
			keyword = json.optString("keyword");
		}
	}
}
