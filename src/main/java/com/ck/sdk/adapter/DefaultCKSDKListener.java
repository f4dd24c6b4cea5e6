/*
 * Implements every ICKSDKListener callback as an empty method, so a caller can subclass it and
 * override only the events it handles. Both onSwitchAccount overloads also do nothing.
 */
package com.ck.sdk.adapter;

import com.ck.sdk.ICKSDKListener;
import com.ck.sdk.InitResult;
import com.ck.sdk.LoginResult;
import com.ck.sdk.PayResult;

public class DefaultCKSDKListener implements ICKSDKListener{

	
	@Override
	public void onSwitchAccount(LoginResult loginResult) {
		
	}

	@Override
	public void onResult(int stateCode, String msg) {
		
	}

	@Override
	public void onLogout() {
		
	}

	@Override
	public void onAuthResult(boolean b, int i, String s, String s1) {

	}

	@Override
	public void onInitResult(InitResult initResult) {
		
	}

	@Override
	public void onLoginResult(LoginResult loginResult) {
		
	}

	@Override
	public void onPayResult(PayResult payResult) {
		
	}

	@Override
	public void onSwitchAccount() {

	}

}
