/*
 * Holds one reward read from JSON. createFromJSON makes an empty item and fills it through
 * fromJSON, which reads name, icon and value from the object that JsonUtils.getObject returns for
 * the key.
 */
package com.elmetia.open;

import org.json.JSONObject;

import com.lanvotec.util.JsonUtils;
import com.elmetia.community.LikeRecord;

/**
 * One reward for the game: its name, icon and amount.
 */
public class KTRewardItem implements LikeRecord {

	private String name, icon;
	private int value;

	public static KTRewardItem createFromJSON(JSONObject json) {
		KTRewardItem item = new KTRewardItem();
		item.fromJSON(json, null);
		return item;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public int getValue() {
		return value;
	}

	@Override
	public void fromJSON(JSONObject json, String key) {
		json = JsonUtils.getObject(key, json);
		if (json == null) {
			return;
		}
		// Missing keys give "" for the texts and 0 for value. When the object is null, name and
		// icon stay null.
		name = json.optString("name");
		icon = json.optString("icon");
		value = json.optInt("value");
	}
}
