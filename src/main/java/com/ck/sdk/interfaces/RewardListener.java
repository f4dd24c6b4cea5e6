package com.ck.sdk.interfaces;

/**
 * The game's reward for a watched video ad (CKPay.setRewardListener).
 */
public interface RewardListener {

	/**
	 * MyBroadcastReceiver calls CKPay.onReward after counting the watched video.
	 */
	public void onReward(int number);
}
