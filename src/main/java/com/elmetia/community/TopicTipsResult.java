/*
 * Turns the "suggestions" array of a search-tips reply into SearchRecord keywords, in array order.
 */
package com.elmetia.community;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keyword suggestions for a search text.
 */
public class TopicTipsResult implements LikeRecord {

	public ArrayList<SearchRecord> suggestions = new ArrayList<SearchRecord>();

	@Override
	public void fromJSON(JSONObject json, String key) {
		JSONArray array = json == null ? null : json.optJSONArray("suggestions");
		for (int i = 0, n = array == null ? 0 : array.length(); i < n; i++) {
			SearchRecord record = new SearchRecord();
			// A non-object element gives null, which leaves keyword null, yet the record is still
			// added.
			record.fromJSON(array.optJSONObject(i), null);
			suggestions.add(record);
		}
	}
}
