/*
 * Implements IPay by forwarding each payment's params to the AndGameSDK singleton.
 */
package com.ck.sdk;

import android.app.Activity;

/**
 * 支付插件
 *
 */
public class AndGamePay implements IPay {

	private Activity context;
	public AndGamePay(Activity context) {
		this.context = context;
	}

	@Override
	public void pay(PayParams params) {
		AndGameSDK.getInstance().pay(params);
	}

}
