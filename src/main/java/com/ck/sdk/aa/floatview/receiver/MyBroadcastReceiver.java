package com.ck.sdk.aa.floatview.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ck.sdk.AAASDK;
import com.ck.sdk.aa.floatview.utils.SPADVideoUtil;
import com.ck.sdk.plugin.CKPay;
import com.ck.sdk.utils.files.SPUtil;

/**
 * Hears the ad plugin tell that it has shown a video ad: counts it, in all and today, for the
 * video limits, and gives the game its reward.
 */
public class MyBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SPUtil.setInt(context, AAASDK.VIDEOSHOWTIMES, SPUtil.getInt(context, AAASDK.VIDEOSHOWTIMES, 0) + 1);
		// Read once, so the read and the write use the same day's key even across midnight.
		String today = SPADVideoUtil.getToday();
		SPADVideoUtil.setInt(context, today, SPADVideoUtil.getInt(context, today, 0) + 1);
		// Both counts are stored before the game is rewarded.
		CKPay.getInstance().onReward();
	}
}
