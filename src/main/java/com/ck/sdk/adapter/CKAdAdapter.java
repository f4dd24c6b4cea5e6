package com.ck.sdk.adapter;

import com.ck.sdk.interfaces.AdCKSDKListener;
import com.ck.sdk.interfaces.IAd;

import org.json.JSONObject;

/**
 * Base for ad plugins: every IAd call is a no-op here, so a subclass overrides only what it
 * supports.
 */
public abstract class CKAdAdapter implements IAd {

	@Override
	public void asynAction(JSONObject jsonObject, int action) {

	}

	@Override
	public void closeAA(int adType, int position) {

	}

	@Override
	public void hideFlowView() {

	}

	@Override
	public void showFlowView() {

	}

	/**
	 * The two-argument loadAd does not call this one, so each form must be overridden on its own.
	 */
	@Override
	public void loadAd(int adType) {

	}

	@Override
	public void loadAd(int adType, int position) {

	}

	@Override
	public void setAdListener(AdCKSDKListener adListener) {

	}
}
