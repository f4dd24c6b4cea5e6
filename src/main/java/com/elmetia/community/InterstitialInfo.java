package com.elmetia.community;

import org.json.JSONObject;

/**
 * The reply to an interstitial query: its id, which the show and click reports take, and its
 * picture and link.
 */
public class InterstitialInfo implements LikeRecord {
	public String id;
	public String imageUrl;
	public String actionUrl;

	@Override
	public void fromJSON(JSONObject json, String key) {
		// The key is read exactly as spelled here. An absent key gives an empty id, not null.
		id = json.optString("intersitial_id");
		imageUrl = json.optString("image_url");
		actionUrl = json.optString("action_url");
	}
}
