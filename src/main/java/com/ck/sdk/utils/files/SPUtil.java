/*
 * Thin static wrappers over one private SharedPreferences file, plus the key names other SDK code
 * uses with it. Each getter opens the file by name and returns the stored value or the caller's
 * default. Each setter, and remove, opens a fresh editor, keeps it in the shared static mEditor,
 * changes one key and commits. Because every method reopens the file by name, no setup call is
 * needed before use.
 */
package com.ck.sdk.utils.files;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地数据存储
 */

public class SPUtil {

    /**
     * Every getter and setter here uses this file name with MODE_PRIVATE, so all keys share one
     * store.
     */
    private static final String PREFERENCES_NAME = "default_sharedpreferences";
    private static final String ORDER_NAME = "ORDER_SP";
    /**
     * Reassigned by each write method right before use, so nothing in it carries from one call to
     * the next.
     */
    private static SharedPreferences.Editor mEditor = null;


    // 用户登录态标志
    public static final String SID = "USER_ID";

    //从后台获取的游戏配置参数CFGParam,包含了是否开启广告开关
    public static final String CFGParam = "cfgparam";

    //用户结算信息
    public static final String JSONSDKRESULT = "jsonSdkResult";

    //balance

    public static final String TOTALMONEY = "totalMoney";
    // update
    public static final String UPDATE_APK_DATA = "updateApkData";

    // game_type分类
    public static final String GAME_TYPE = "game_type";

    //强制安装
    public static final String FORCEAND = "forceAndgame";

    //上传数据记录时间
    public static final String UPLOAD_TIME = "uploadTime";

    // 广告配置项
    public static final String AD_CONFIG = "ad_config";

    // 数据上报时间间隔
    public static final String EVENT_INTERVAL = "event_interval";

    //计费点总和
    public static final String USERPAYTOTALMONEY = "userPayTotalMoney";

    /**
     * Returns defaultValue when the key is absent; SharedPreferences throws ClassCastException if
     * the key holds a value of another type.
     */
    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return settings.getString(key, defaultValue);
    }

    public static void setString(Context context, String key, String value) {
        mEditor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        mEditor.putString(key, value);
        // commit writes synchronously on the calling thread, and its boolean result is not
        // checked.
        mEditor.commit();
    }

    /**
     * CacheDataUtil keeps USERPAYTOTALMONEY through these int methods, so the stored payment total
     * is limited to the int range.
     */
    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return settings.getInt(key, defaultValue);
    }

    public static void setInt(Context context, String key, int value) {
        mEditor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        mEditor.putInt(key, value);
        mEditor.commit();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return settings.getLong(key, defaultValue);
    }

    public static void setLong(Context context, String key, long value) {
        mEditor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        mEditor.putLong(key, value);
        mEditor.commit();
    }

    /**
     * defaultValue is unboxed when passed to SharedPreferences, so a null Boolean throws
     * NullPointerException; setBoolean has the same rule for value.
     */
    public static boolean getBoolean(Context context, String key, Boolean defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, Boolean value) {
        mEditor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        mEditor.putBoolean(key, value);
        mEditor.commit();
    }

    /**
     * Removing a key that is not present changes nothing; afterwards the getters return their
     * defaults for that key.
     */
    public static void remove(Context context, String key) {
        mEditor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();

        mEditor.remove(key);
        mEditor.commit();
    }
}
