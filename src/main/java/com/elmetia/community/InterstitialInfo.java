package com.elmetia.community;

import org.json.JSONObject;

/**
 * The reply to an interstitial query; no field of it is read.
 */
public class InterstitialInfo implements LikeRecord {

	@Override
	public void fromJSON(JSONObject json, String key) {
	}
}
