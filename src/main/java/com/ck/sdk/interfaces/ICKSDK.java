/*
 * What the CK SDK calls on a channel SDK: initSDK gets the game's activity, the settings and a
 * JSON object, and the rest cover pay, login, exit, more games and extra user data.
 */
package com.ck.sdk.interfaces;

import android.app.Activity;

import com.ck.sdk.PayParams;
import com.ck.sdk.SDKParams;
import com.ck.sdk.bean.UserExtraData;

import org.json.JSONObject;

/**
 * A channel's SDK as the CK SDK drives it.
 */
public interface ICKSDK {

	public void initSDK(Activity activity, SDKParams sdkParams, JSONObject jsonObject);

	public void pay(PayParams params);

	public void login();

	public void exit(ExitIAPListener listener);

	public void moreGame();

	public void submitExtraData(UserExtraData userExtraData);
}
