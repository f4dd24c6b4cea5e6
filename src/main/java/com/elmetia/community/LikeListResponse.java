package com.elmetia.community;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lanvotec.util.JsonUtils;

/**
 * A page of records: the array under listKey, each element parsed into a new itemClass, with the
 * total count, the next offset and the server time of the query.
 */
public class LikeListResponse implements LikeRecord {

	private final String listKey;
	private final Class<?> itemClass;
	private ArrayList<LikeRecord> records = new ArrayList<LikeRecord>();
	private int total, next;
	private long time;

	public LikeListResponse(String listKey, Class<?> itemClass) {
		this.listKey = listKey;
		this.itemClass = itemClass;
	}

	public ArrayList<LikeRecord> getItems() {
		return records;
	}

	/** The number of records in this page. */
	public int getCount() {
		return records.size();
	}

	public int getTotal() {
		return total;
	}

	public int getNext() {
		return next;
	}

	public long getTime() {
		return time;
	}

	@Override
	public void fromJSON(JSONObject json, String key) {
		// This is the object under key, or json itself when key is null. If that object is
		// missing, the earlier page is kept unchanged.
		json = JsonUtils.getObject(key, json);
		if (json == null) {
			return;
		}
		total = json.optInt("total");
		next = json.optInt("next");
		time = json.optLong("time");
		// Each parse makes a new list, so a list already handed out by getItems keeps its old
		// records.
		records = new ArrayList<LikeRecord>();
		JSONArray array = json.optJSONArray(listKey);
		// A missing array gives an empty page. Elements that are not objects are skipped.
		for (int i = 0, n = array == null ? 0 : array.length(); i < n; i++) {
			JSONObject item = array.optJSONObject(i);
			if (item == null) {
				continue;
			}
			try {
				// itemClass must be a LikeRecord with an accessible no-argument constructor.
				// Otherwise this throws IllegalStateException, or ClassCastException for a class
				// that is not a LikeRecord.
				LikeRecord record = (LikeRecord) itemClass.getDeclaredConstructor().newInstance();
				record.fromJSON(item, null);
				records.add(record);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create " + itemClass, e);
			}
		}
	}
}
