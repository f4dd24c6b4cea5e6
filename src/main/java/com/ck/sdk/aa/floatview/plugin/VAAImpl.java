package com.ck.sdk.aa.floatview.plugin;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ck.sdk.AAASDK;
import com.ck.sdk.aa.floatview.utils.SPADVideoUtil;
import com.ck.sdk.plugin.CKAd;
import com.ck.sdk.utils.UniR;
import com.ck.sdk.utils.files.SPUtil;

/**
 * The ad float view: a button over the game that starts a video ad (position 4) while the video
 * limits allow, and goes away once they are reached.
 */
public class VAAImpl {
	private static VAAImpl instance;

	public static VAAImpl getInstance() {
		if (instance == null) {
			instance = new VAAImpl();
		}
		return instance;
	}

	/**
	 * @param floatView the view to float, or null for the SDK's button
	 * @param params its place over the game, or null for the top left corner
	 * @param isShowFloatView 1 shows the float view, any other value leaves it out
	 */
	public void init(final Activity activity, View floatView, FrameLayout.LayoutParams params, int isShowFloatView,
			final int videoShowMaxTime, final int videoShowMaxTimeOneDay) {
		// Any other value adds no view and no click handler.
		if (isShowFloatView != 1) {
			return;
		}
		if (floatView == null) {
			Button button = new Button(activity);
			button.setText(UniR.getStringId("ck_float_view"));
			// The button's text comes from the string resource ck_float_view.
			floatView = button;
		}
		if (params == null) {
			params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
		}
		floatView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both counts are checked on each click. With a daily limit of 3 and three videos
				// already counted today, the next click removes the button instead of loading an
				// ad.
				if (SPUtil.getInt(activity, AAASDK.VIDEOSHOWTIMES, 0) < videoShowMaxTime
						&& SPADVideoUtil.getInt(activity, SPADVideoUtil.getToday(), 0) < videoShowMaxTimeOneDay) {
					CKAd.getInstance().loadAd(CKAd.AD_TYPE_VIDEO, CKAd.AD_POSITION_FLOATVIEW);
				} else {
					((ViewGroup) v.getParent()).removeView(v);
				}
			}
		});
		// Each call adds another view on top of the activity's content.
		activity.addContentView(floatView, params);
	}
}
