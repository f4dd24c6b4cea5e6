package com.elmetia.community;

import org.json.JSONObject;

/**
 * The reply to a forgotten-password request; no field of it is read.
 */
public class ForgetPasswordModel implements LikeRecord {

	/**
	 * Nothing is read, so any reply, even null, leaves this object unchanged.
	 */
	@Override
	public void fromJSON(JSONObject json, String key) {
	}
}
