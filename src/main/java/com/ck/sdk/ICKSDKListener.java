package com.ck.sdk;

/**
 * The game's listener for the SDK's results; CKSDK hands each result to the registered one.
 */
public interface ICKSDKListener {

	/**
	 * Result codes: 2 init failed, 5 login failed, 11 pay failed.
	 */
	public void onResult(int code, String msg);

	public void onInitResult(InitResult result);

	public void onLoginResult(LoginResult result);

	public void onSwitchAccount();

	public void onSwitchAccount(LoginResult result);

	public void onLogout();

	public void onAuthResult(boolean isOnlineAuth, int errorCode, String message, String data);

	/**
	 * Reached only after CKSDK has added the price to the paid totals.
	 */
	public void onPayResult(PayResult result);
}
