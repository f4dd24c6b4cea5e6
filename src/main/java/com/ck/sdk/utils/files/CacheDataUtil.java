/*
 * Reads ad switches from the cached server config string stored in SharedPreferences under
 * SPUtil.CFGParam, keeps a running total of user payments in the same store, and checks the
 * classpath for a file under META-INF. The three config checks each parse the string afresh, look
 * only at its "ad" object, and return false when the string is empty or unparseable or the needed
 * fields are absent.
 */
package com.ck.sdk.utils.files;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ck.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;

/**
 * 其他数据缓存处理
 */

public class CacheDataUtil {
    /**
     * Adds money to the stored total rather than replacing it: with 300 stored and money 600, 900
     * is saved.
     */
    public static void setUserTotalMoney(Activity activity, int money) {
        int cacheMoney = SPUtil.getInt(activity, SPUtil.USERPAYTOTALMONEY, 0);
        LogUtil.iT("price", money);

        LogUtil.iT("totalMoney", cacheMoney);
        SPUtil.setInt(activity, SPUtil.USERPAYTOTALMONEY, money + cacheMoney);
    }

    public static int getUserTotalMoney(Activity activity) {
        return SPUtil.getInt(activity, SPUtil.USERPAYTOTALMONEY, 0);
    }


    public static boolean isEnableSignAd(Context context) {
        boolean isEnable = false;
        String cfgparam = SPUtil.getString(context, SPUtil.CFGParam, "");
        if (!TextUtils.isEmpty(cfgparam)) {
            try {
                // optJSONObject returns null when "ad" is missing or is not an object, which ends
                // the check with false.
                JSONObject obj = new JSONObject(cfgparam).optJSONObject("ad");
                if (null == obj) {
                    return isEnable;
                }
                // optInt gives 0 when "resultCode" is missing, so a config without a code is
                // treated as success here.
                if (obj.optInt("resultCode") == 0) {
                    JSONObject result = obj.optJSONObject("result");
                    // If "result" is absent, optJSONObject returns null and the flag stays false.
                    isEnable = result != null && result.optBoolean("enableSignAd");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isEnable;
    }

    /**
     * Follows the same path as isEnableSignAd but reads the "showAD" flag instead.
     */
    public static boolean isShowAd(Context context) {
        boolean isEnable = false;
        String cfgparam = SPUtil.getString(context, SPUtil.CFGParam, "");
        if (!TextUtils.isEmpty(cfgparam)) {
            try {
                JSONObject obj = new JSONObject(cfgparam).optJSONObject("ad");
                if (null == obj) {
                    return isEnable;
                }
                if (obj.optInt("resultCode") == 0) {
                    JSONObject result = obj.optJSONObject("result");
                    isEnable = result != null && result.optBoolean("showAD");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isEnable;
    }

    public static boolean isCrackOrShowAd(Context context) {
        boolean isEnable = false;
        String cfgparam = SPUtil.getString(context, SPUtil.CFGParam, "");
        if (!TextUtils.isEmpty(cfgparam)) {
            try {
                JSONObject obj = new JSONObject(cfgparam).optJSONObject("ad");
                if (null == obj) {
                    return isEnable;
                }
                // Unlike the two checks above, any non-negative resultCode passes here; a true
                // enableSignAd decides the answer before showAD is read, so enableSignAd false
                // with showAD true still gives true.
                if (obj.optInt("resultCode") >= 0 && obj.optJSONObject("result") != null) {
                    JSONObject result = obj.optJSONObject("result");
                    boolean isEnableSignAd = result.optBoolean("enableSignAd");
                    LogUtil.iT("enableSignAd", isEnableSignAd);
                    if (isEnableSignAd) {
                        isEnable = true;
                    } else {
                        isEnable = result.optBoolean("showAD");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isEnable;
    }

    /**
     * postion selects the key read from jsonObject: 1 reads exitStoreShowAd, 2 exitLevelShowAd, 3
     * payFailShowAd; any other value, a null object or a missing key yields false, and context is
     * not used.
     */
    public static boolean checkShowAdByPosition(Context context, int postion, JSONObject jsonObject) {
        boolean isShowAd = false;
        JSONObject obj = jsonObject;
        if (null == obj) {
            return isShowAd;
        }
        if (postion == 2) {
            isShowAd = obj.optBoolean("exitLevelShowAd", false);
        } else if (postion == 1) {
            isShowAd = obj.optBoolean("exitStoreShowAd", false);
        } else if (postion == 3) {
            isShowAd = obj.optBoolean("payFailShowAd", false);
        }
        return isShowAd;
    }

    /**
     * 判断META-INF下是否存在指定文件
     */
    public static boolean isMETA_INFFileExist(String fileName) {
        boolean isExist = false;
        // The path is looked up through this class's class loader, so it finds entries packaged
        // with the app's classes rather than files on disk; a null URL means not found.
        URL fileUrl = CacheDataUtil.class.getClassLoader().getResource("META-INF/" + fileName);
        if (fileUrl != null) {
            isExist = true;
        }
        return isExist;
    }
}
