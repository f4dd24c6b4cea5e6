/*
 * Lazily created singleton that forwards ad requests to an IAd plugin obtained from the plugin
 * factory with type 6. init assigns the plugin inside a UI-thread runnable, so until that runnable
 * has run, every forwarding call finds it null and only logs. Most calls are posted to the
 * activity's UI thread; asynAction and setAdListener run on the caller's thread instead. The type
 * and position constants are integer codes passed through to the plugin.
 */
package com.ck.sdk.plugin;

import android.widget.Toast;

import com.ck.sdk.CKSDK;
import com.ck.sdk.PluginFactory;
import com.ck.sdk.interfaces.AdCKSDKListener;
import com.ck.sdk.interfaces.IAd;
import com.ck.sdk.utils.LogUtil;

import org.json.JSONObject;

public class CKAd {
	private static final String TAG = "CKAd";

	private static CKAd instance;

	private IAd adPlugin;
	public static final int AD_TYPE_BANNER = 1;
	public static final int AD_TYPE_INTERSTITIAL = 2;
	public static final int AD_TYPE_VIDEO = 3;

	public static final int AD_TYPE_CLOSE_BANNER = 8;
	
	public static final int AD_POSITION_EXITSTORE = 1;
	public static final int AD_POSITION_EXITLEVEL = 2;
	public static final int AD_POSITION_EXITSETTLEMENT = 5;
	public static final int AD_POSITION_PAYFAIL = 3;
	public static final int AD_POSITION_FLOATVIEW = 4;
	public static final int AD_POSITION_TOSTORE = 6;
	public static final int AD_POSITION_TOLEVEL = 7;
	public static final int AD_POSITION_TOMAINPAGE = 8;
	public static final int AD_POSITION_TOSETTLEMENT = 9;
    /**
     * 退出到主场景
     */
	public static final int AD_POSITION_EXITTOMAINPAGE = 10;
    /**
     * 退出游戏
     */
	public static final int AD_POSITION_EXITT_GAME = 11;
    //网络请求广告
	public static final int AD_ASYN_TYPE1 = 1;

	private CKAd(){
	}

	public static CKAd getInstance() {
		if(instance == null){
			instance = new CKAd();
		}
		return instance;
	}

	/**
	 * Runs on the caller's thread, unlike the other forwarders; a null plugin makes it a logged
	 * no-op.
	 */
	public void asynAction(JSONObject jsonObject, int action) {
        LogUtil.iT(TAG, "asynAction called; plugin null? " + (adPlugin == null));
        if (adPlugin != null) {
            adPlugin.asynAction(jsonObject,action);
        }
	}
	
	public void closeAA(final int adType, final int position) {
		LogUtil.iT(TAG, "closeAA called; plugin null? " + (adPlugin == null));
		if (adPlugin != null) {
			// The null check happens before posting, so a call made while init's runnable is still
			// queued is dropped rather than deferred.
			CKSDK.getInstance().getContext().runOnUiThread(new Runnable() {
				@Override public void run() {
					adPlugin.closeAA(adType,position);
				}
			});
		}
	}

    /**
     * 隐藏游动元素
     */
	public void hideFlowView(){
		LogUtil.iT(TAG, "hideFlowView called; plugin null? " + (adPlugin == null));
		CKSDK.getInstance().getContext().runOnUiThread(new Runnable() {
			@Override public void run() {
				// Checked inside the runnable: if init's runnable was queued earlier, it has run
				// by now, so this call still reaches the plugin.
				if (adPlugin != null) {
					adPlugin.hideFlowView();
				}
			}
		});
	}

	public void init() {
		CKSDK.getInstance().getContext().runOnUiThread(new Runnable() {
			@Override public void run() {
				// Type 6 selects the ad plugin. If the factory returns null, the instance stays
				// without a plugin and later calls only log.
				adPlugin = (IAd) PluginFactory.getInstance().initPlugin(6);
				if (adPlugin == null) {
					LogUtil.iT(TAG, "adPlugin is null");
				}
			}
		});
	}

	public void loadAd(final int adType) {
		LogUtil.iT(TAG, "loadXX called; plugin null? " + (adPlugin == null));
		if (adPlugin != null) {
			CKSDK.getInstance().getContext().runOnUiThread(new Runnable() {
				@Override public void run() {
					adPlugin.loadAd(adType);
				}
			});
		}
	}
	
	public void loadAd(final int adType, final int position) {
		LogUtil.iT(TAG, "loadXX called; plugin null? " + (adPlugin == null));
		if (adPlugin != null) {
			CKSDK.getInstance().getContext().runOnUiThread(new Runnable() {
				@Override public void run() {
					adPlugin.loadAd(adType,position);
				}
			});
		}
	}

	/**
	 * Runs on the caller's thread and expects init's runnable to have already set adPlugin.
	 */
	public void setAdListener(final AdCKSDKListener adInterface) {
		adPlugin.setAdListener(adInterface);
	}

	private void showTip() {
		Toast.makeText(CKSDK.getInstance().getContext(), "模拟功能实现,默认使用cp退出", Toast.LENGTH_SHORT).show();
	}

    /**
     * 显示游动元素
     */
	public void showFlowView(){
		LogUtil.iT(TAG, "showFlowView called; plugin null? " + (adPlugin == null));
		CKSDK.getInstance().getContext().runOnUiThread(new Runnable() {
			@Override public void run() {
				if (adPlugin != null) {
					adPlugin.showFlowView();
				}
			}
		});
	}
}
