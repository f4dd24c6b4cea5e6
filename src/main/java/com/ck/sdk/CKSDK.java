package com.ck.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ck.sdk.database.CkEventTool;
import com.ck.sdk.database.UploadEventRunable;
import com.ck.sdk.plugin.CKAd;
import com.ck.sdk.plugin.CKPay;
import com.ck.sdk.plugin.CKShare;
import com.ck.sdk.plugin.CKStat;
import com.ck.sdk.plugin.CKUser;
import com.ck.sdk.utils.CarriersUtil;
import com.ck.sdk.utils.CommonUtil;
import com.ck.sdk.utils.GetCfgParamUtil;
import com.ck.sdk.utils.LogUtil;
import com.ck.sdk.utils.files.CacheDataUtil;
import com.ck.sdk.utils.files.SPUtil;
import com.ck.sdk.utils.net.HttpAsyncTaskMapRequest;
import com.ck.sdk.utils.net.RequestParamUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The SDK's start: reads the settings (assets/ck_config.properties) when the application starts,
 * and, once the game's activity hands itself over (init), starts the plugins, the remote config,
 * the pay ways, the event upload and the init event. Results go to the game's listener.
 */
public class CKSDK {
	private static final String TAG = "CKSDK";
	private static final String CONFIG_FILE = "ck_config.properties";
	private static CKSDK instance;

	private Application application;
	private Activity context;
	private SDKParams sdkParams = new SDKParams();
	private ICKSDKListener listener;
	private List<ActivityCallbackAdapter> activityCallbacks = new ArrayList<ActivityCallbackAdapter>();

	private CKSDK() {
	}

	public static CKSDK getInstance() {
		if (instance == null) {
			instance = new CKSDK();
		}
		return instance;
	}

	/**
	 * From CKApplication.attachBaseContext.
	 */
	public void onAppAttachBaseContext(Application application, Context base) {
		this.application = application;
		// Starts from empty params, so a missing or unreadable file leaves no old keys behind.
		sdkParams = new SDKParams();
		String config = SDKTools.getAssetConfigs(base, CONFIG_FILE);
		if (config == null) {
			LogUtil.e(TAG, CONFIG_FILE + " is missing");
			return;
		}
		Properties properties = new Properties();
		try {
			// A read error is only printed, and any keys parsed so far are kept.
			properties.load(new StringReader(config));
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (String key : properties.stringPropertyNames()) {
			// Values are trimmed and keys are not, so "CK_APPID = 5" is stored under "CK_APPID ".
			sdkParams.put(key, properties.getProperty(key).trim());
		}
	}

	/**
	 * From CKApplication.onCreate: hands the game activity's start, stop and destroy on to the
	 * activity callbacks.
	 */
	public void onAppCreate() {
		// Before init the context is null, so no activity matches and nothing is forwarded.
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
				// Compared by identity: only the activity given to init counts, not a later
				// instance of the same class.
				if (activity == context) {
					for (ActivityCallbackAdapter callback : activityCallbacks) {
						callback.onStart();
					}
				}
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
				if (activity == context) {
					for (ActivityCallbackAdapter callback : activityCallbacks) {
						callback.onStop();
					}
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				if (activity == context) {
					for (ActivityCallbackAdapter callback : activityCallbacks) {
						callback.onDestroy();
					}
				}
			}
		});
	}

	/**
	 * From the game's activity, after it has set its listener.
	 */
	public void init(Activity activity) {
		// Must be set before the plugins are made, because PluginFactory passes getContext() to
		// their constructors.
		context = activity;
		// The plugins are made anew below and set their own callbacks.
		activityCallbacks.clear();
		CKPay.getInstance().init();
		CKAd.getInstance().init();
		CKShare.getInstance().init();
		CKStat.getInstance().init();
		// Last: it reports the end of the init to the listener.
		CKUser.getInstance().init();
		// The init event is logged after every plugin has been started.
		CkEventTool.setInit();
		GetCfgParamUtil.getInstance().getCfgparam();
		// Runs in the background; the pay list keeps the last good answer until this one arrives.
		getPayWay();
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new UploadEventRunable(handler, activity));
	}

	/**
	 * Fetches the pay ways from the CK server and keeps its answer (among them the carrier pay's
	 * daily limit: money, totalMoney) for CKPay.getPayList and the ads.
	 */
	private void getPayWay() {
		HashMap<String, String> request = RequestParamUtil.getPayWayRequest();
		request.put("url", getSdkSwichUrl() + Constants.getPayWayUlrSuffix());
		new HttpAsyncTaskMapRequest<JSONObject>(context) {
			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
				// Only resultCode 0 is stored. A null or failed answer leaves the previous stored
				// result in place.
				if (result != null && result.optInt("resultCode", -1) == 0) {
					SPUtil.setString(mContext, SPUtil.JSONSDKRESULT, result.optString("result"));
				}
			}
		}.execute(request);
	}

	public void setSDKListener(ICKSDKListener listener) {
		this.listener = listener;
	}

	public void setActivityCallback(ActivityCallbackAdapter callback) {
		// Callbacks pile up until the next init clears them, so plugins add theirs during init.
		activityCallbacks.add(callback);
	}

	public Application getApplication() {
		return application;
	}

	/**
	 * The game's activity.
	 */
	public Activity getContext() {
		return context;
	}

	public SDKParams getSDKParams() {
		return sdkParams;
	}

	public int getCKAppID() {
		return sdkParams.getInt("CK_APPID");
	}

	public int getCurrChannel() {
		return sdkParams.getInt("CK_CHANNELID");
	}

	public String getChannelNo() {
		// The same key as getCurrChannel, returned as text.
		return sdkParams.getString("CK_CHANNELID");
	}

	public String getMmAppID() {
		return sdkParams.getString("AppID");
	}

	/**
	 * The SIM's carrier with its billing, e.g. CMCC_ANDGAME; "" when it is none of them.
	 */
	public String getCarriersSubfix() {
		// Uses the application, so it also works before init.
		return CarriersUtil.getCarriersType(application, sdkParams);
	}

	/**
	 * The CK server's base URL.
	 */
	public String getSdkSwichUrl() {
		return sdkParams.getString("CK_SERVER_URL");
	}

	/**
	 * Minutes between event uploads, unless the server has set its own.
	 */
	public int getEventUploadInterval() {
		return sdkParams.getInt("CK_EVENT_INTERVAL");
	}

	public void runOnMainThread(Runnable runnable) {
		// Posts even when already on the main thread, so the runnable runs after the current work.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public void onResult(int code, String msg) {
		// Logged even when no listener has been set.
		LogUtil.iT(TAG, "onResult " + code + " " + msg);
		if (listener != null) {
			listener.onResult(code, msg);
		}
	}

	public void onInitResult(InitResult result) {
		if (listener != null) {
			listener.onInitResult(result);
		}
	}

	public void onLoginResult(LoginResult result) {
		if (listener != null) {
			listener.onLoginResult(result);
		}
	}

	/**
	 * Counts the price into today's and the overall paid money before the game hears of it.
	 */
	public void onPayResult(PayResult result) {
		// Needs init to have run, because both counters write through the game's activity.
		CommonUtil.SetTotalMoney(context, result.getPrice());
		CacheDataUtil.setUserTotalMoney(context, result.getPrice());
		if (listener != null) {
			listener.onPayResult(result);
		}
	}
}
