/*
 * Collects SDK helpers that read configuration and device state. Several methods parse the JSON
 * string cached under the "cfgparam" preference. getGamePersonal falls back to META-INF or assets
 * files through the getDefaultMetaInfoOrAssets methods, while isShowAd and isCrackOrShowAd read
 * flags from the "ad" section. Other helpers keep a per-day payment total, find the launcher
 * activity, test orientation and URL syntax, and copy JSON into a map.
 */
package com.ck.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.ck.sdk.SDKTools;
import com.ck.sdk.utils.files.SPUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工具类
 * 
 */
public class CommonUtil {
	
	/**
	 * 累计充值钱数
	 * @param mContext
	 * @param money
	 */
	public static void SetTotalMoney(Activity mContext,int money){
		int amount=0;
		// The stored value is the amount, '_', then the day start from TimeUtils.getZeroTime(). A
		// missing entry defaults to zero for today.
		String moneyString=SPUtil.getString(mContext,"totalMoney", "0_"+TimeUtils.getZeroTime());
		String moneys[]=moneyString.split("_");
		long time = Long.valueOf(moneys[1]);
		// A total saved on another day is dropped. With an older stored day and money 200, the
		// result is "200_" plus today's start; on the same day with a stored 300 it becomes
		// "500_".
		if(time==TimeUtils.getZeroTime()){
			amount=Integer.valueOf(moneys[0]) ;
		}
		amount=amount+money;
		
		 moneyString=String.valueOf(amount)+"_"+TimeUtils.getZeroTime();
		SPUtil.setString(mContext,"totalMoney",moneyString);
		
	}

	
	/**
	 * 获取默认数据
	 * 
	 * @param mContext
	 * @param fileName
	 * @return
	 */
	public static JSONArray getDefaultMetaInfoOrAssetsJsonArray(Context mContext, String fileName) {
		// 首先配置文件取
		String res = SDKTools.get_META_INF_Configs(mContext, fileName);
		// META-INF content takes precedence and assets are read only when it returns null. Invalid
		// JSON or no source at all yields null.
		if (res == null) {
			// 如果配置文件没有，就用默认
			LogUtil.iT("", "read assets/" + fileName);
			res = SDKTools.getAssetConfigs(mContext, fileName);
		}
		if (null != res) {
			try {
				return new JSONArray(res);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 获取默认数据
	 * 
	 * @param mContext
	 * @param fileName
	 * @return
	 */
	public static JSONObject getDefaultMetaInfoOrAssetsJsonObject(Context mContext, String fileName) {
		// 首先配置文件取
		try {
			// Uses the same lookup order as the array version, but the catch covers the whole
			// block, so any parse failure returns null.
			String res = SDKTools.get_META_INF_Configs(mContext, fileName);
			if (res == null) {
				// 如果配置文件没有，就用默认
				LogUtil.iT("", "read Asset/" + fileName);
				res = SDKTools.getAssetConfigs(mContext, fileName);
			}
			if (null != res) {
				JSONObject jsonObject = new JSONObject(res);
				LogUtil.iT("", "return getGamePersonal data from Asset or metaInfo");
				return jsonObject;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogUtil.iT("", "return getGamePersonal null ,,,,");
		return null;
	}

	/**
	 * 游戏跳转页面参数
	 * 
	 * @param mActivity
	 * @return
	 */
	public static JSONObject getGamePersonal(Context mActivity) {
		JSONObject gamePersonal = null;
		// Cached settings are used only when a "gamePersonal" object exists with resultCode 0, and
		// a missing code counts as 0. An empty preference, a missing object or a nonzero code
		// falls back to gamePersonal.json. If cfgparam is not valid JSON, null is returned with no
		// fallback.
		String param = SPUtil.getString(mActivity, "cfgparam", "");
		if (!TextUtils.isEmpty(param)) {
			try {
				JSONObject object = new JSONObject(param);
				gamePersonal = object.optJSONObject("gamePersonal");
				if (null == gamePersonal) {
					gamePersonal = getDefaultMetaInfoOrAssetsJsonObject(mActivity, "gamePersonal.json");
				} else {
					if (gamePersonal.optInt("resultCode") == 0) {
						LogUtil.iT("", "return getGamePersonal data from SP");
					} else {
						gamePersonal = getDefaultMetaInfoOrAssetsJsonObject(mActivity, "gamePersonal.json");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			gamePersonal = getDefaultMetaInfoOrAssetsJsonObject(mActivity, "gamePersonal.json");
		}
		return gamePersonal;
	}

	/**
	 * 获取入口Acty
	 * 
	 * @param paramContext
	 * @return
	 */

	public static String getMainActivity(Context paramContext) {
		// Returns the first launcher activity whose package matches this app's. Returns null if
		// none matches or the package lookup fails.
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		try {
			PackageInfo pkgInfo = paramContext.getPackageManager().getPackageInfo(paramContext.getPackageName(), 0);

			List<ResolveInfo> acitivityList = paramContext.getPackageManager().queryIntentActivities(intent, 0);
			for (int i = 0; i < acitivityList.size(); i++) {
				String activityClassName = acitivityList.get(i).activityInfo.name; // 完整名字

				if (acitivityList.get(i).activityInfo.packageName.equals(pkgInfo.packageName)) {
					return activityClassName;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 判断是否横平、竖屏。
	 * 
	 * @param paramActivity
	 * @return
	 */
	public static boolean isLandscape(Activity paramActivity) {
		int i = paramActivity.getResources().getConfiguration().orientation;
		// Any other value, such as undefined, counts as landscape, so only portrait returns false.
		if ((i != Configuration.ORIENTATION_LANDSCAPE) && (i != Configuration.ORIENTATION_PORTRAIT)) {
			i = Configuration.ORIENTATION_LANDSCAPE;
		}
		return i == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * 判断是否展示AD
	 * 
	 * @param mActivity
	 * @return
	 */
	public static boolean isShowAd(Context mActivity) {
		boolean showAd = false;
		String param = SPUtil.getString(mActivity, "cfgparam", "");
		LogUtil.iT("data", param);
		// An empty cfgparam, malformed JSON, a missing "ad" object or a negative resultCode all
		// return false.
		if (!TextUtils.isEmpty(param)) {
			try {
				JSONObject object = new JSONObject(param);
				JSONObject adObject = object.optJSONObject("ad");
				if (null != adObject) {
					// A missing resultCode counts as 0 and passes; a missing "result" object leaves
					// showAd false.
					if (adObject.optInt("resultCode") >= 0) {
						JSONObject result = adObject.optJSONObject("result");
						showAd = result != null && result.optBoolean("showAD");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return showAd;
	}
	
	/**
	 * 判断是否应该展示防沉迷弹框
	 * @param mActivity
	 * @return
	 */
	public static boolean isCrackOrShowAd(Context mActivity) {
		boolean showAd = false;
		String param = SPUtil.getString(mActivity, "cfgparam", "");
		LogUtil.iT("data", param);
		if (!TextUtils.isEmpty(param)) {
			try {
				JSONObject object = new JSONObject(param);
				JSONObject adObject = object.optJSONObject("ad");
				if (null != adObject) {
					if (adObject.optInt("resultCode") >= 0) {
						JSONObject result = adObject.optJSONObject("result");
						if (result == null) {
							result = new JSONObject();
						}
						/**
						 * enableSignAd为true，那么启用实名认证。
						 * 启用实名认证的情况下，showAD是没用的，这个理应进入防沉迷。
						 */
						boolean enable = result.optBoolean("enableSignAd");
						
						LogUtil.iT("enableSignAd", enable);
						if(enable) {
							showAd = true;
						}else {
							showAd = result.optBoolean("showAD");
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return showAd;
	}


	/**
	 * 给定的字符串是否是一个合格的URL链接。
	 * 
	 * @param paramString
	 * @return
	 */
	static boolean isValidURL(String paramString) {
		try {
			URL localURL = null;
			// Null or empty input is rejected before parsing. Otherwise only java.net.URL's
			// protocol and syntax check applies, and no connection is made.
			if ((paramString == null) || (paramString.length() <= 0))
				return false;
			localURL = new URL(paramString);
		} catch (MalformedURLException localMalformedURLException) {
			return false;
		}
		return true;
	}


	/**
	 * 解析JSON， JSON转HashMap
	 * 
	 * @param paramJSONObject
	 *            要解析的JSON
	 * @param paramHashMap
	 *            HashMap
	 * @return hashMap
	 */
	public static HashMap<String, String> parseJSON2Map(JSONObject paramJSONObject,
			HashMap<String, String> paramHashMap) {
		Iterator localIterator = null;
		localIterator = paramJSONObject.keys();
		// Every value goes through optString, so numbers, booleans and nested objects become
		// strings. Existing entries with the same key are overwritten, and the map passed in is
		// returned.
		while (localIterator.hasNext()) {
			String str = (String) localIterator.next();
			paramHashMap.put(str, paramJSONObject.optString(str));
		}
		return paramHashMap;
	}

}
