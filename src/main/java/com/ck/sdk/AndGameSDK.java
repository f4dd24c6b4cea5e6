package com.ck.sdk;

import com.andgame.billing.BillingService;
import com.ck.sdk.adapter.CKSDKAdapter;
import com.ck.sdk.database.CkEventTool;

/**
 * China Mobile's AndGame billing (和游戏, pay type 104) as a channel SDK: asks the billing service
 * for each payment and hands its answer on through CKSDKAdapter.
 */
public class AndGameSDK extends CKSDKAdapter {
	private static AndGameSDK instance;

	private AndGameSDK() {
	}

	public static AndGameSDK getInstance() {
		if (instance == null) {
			instance = new AndGameSDK();
		}
		return instance;
	}

	@Override
	public void pay(final PayParams params) {
		// Set before setPayStart, which reads it back as the pay SDK (104 here).
		params.setPaySdk(String.valueOf(Constants.PAYTYPE_ANDGAME));
		// The product id must be a decimal number, or Long.parseLong throws before the billing
		// service is asked.
		CkEventTool.setPayStart(params.getPaySdk(), Long.parseLong(params.getProductId()), 1);
		BillingService.pay(CKSDK.getInstance().getContext(), params.getProductId(), params.getPrice(), new BillingService.Callback() {
			@Override
			public void onResult(boolean paid, String code, String message) {
				// Both outcomes go back through CKSDKAdapter with the same params the game passed
				// in.
				if (paid) {
					onPaySuccess(params);
				} else {
					onCKPayFail(params, code, message);
				}
			}
		});
	}
}
