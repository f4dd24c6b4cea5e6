/*
 * Calls the SDK makes on an ad plugin; CKAdAdapter gives each an empty body, so a plugin overrides
 * only what it supports.
 */
package com.ck.sdk.interfaces;

import org.json.JSONObject;

/**
 * Ad plugin (plugin type 6).
 */
public interface IAd {

	public void asynAction(JSONObject jsonObject, int action);

	public void closeAA(int adType, int position);

	public void hideFlowView();

	public void showFlowView();

	public void loadAd(int adType);

	public void loadAd(int adType, int position);

	public void setAdListener(AdCKSDKListener adListener);
}
