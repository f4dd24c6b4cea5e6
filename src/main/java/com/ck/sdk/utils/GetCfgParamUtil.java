/*
 * Fetches remote configuration from the SDK switch server and applies it. Callers register request
 * types in rqTypeSet and extra parameters in cfgparamRequestBean. getCfgparam adds "gamePersonal",
 * joins the types with commas, adds device and carrier fields, and posts the bean through
 * HttpAsyncTask. A reply with resultCode 0 is cached under "cfgparam" and handed to CKUser and,
 * through asynActionAD, to CKAd. dealWithInitData separately sets the persisted "forceAndgame"
 * flag from a reply and stored counters, and it may show an exit dialog once per instance.
 */
package com.ck.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.ck.sdk.CKSDK;
import com.ck.sdk.bean.RequestBean;
import com.ck.sdk.plugin.CKAd;
import com.ck.sdk.plugin.CKUser;
import com.ck.sdk.utils.files.SPUtil;
import com.ck.sdk.utils.net.HttpAsyncTask;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCfgParamUtil {
    /**
     * Created on the first getInstance call. rqTypeSet, cfgparamRequestBean and the dialog flag
     * live as long as this instance.
     */
    private static GetCfgParamUtil instance;
    private boolean alreadyShowExitDialog;
    /**
     * Used both as SharedPreferences counter keys and as limit field names inside the "mmextend"
     * object.
     */
    String ONEACKTIMES = "oneAckTimes";
    String TWOEACKTIMES = "twoAckTimes";

    public static GetCfgParamUtil getInstance() {
        if (instance == null) {
            instance = new GetCfgParamUtil();
        }
        return instance;
    }

    /**
     * A Set, so duplicate types collapse. HashSet iteration order is unspecified, so the order
     * inside the joined rqType string can vary.
     */
    private Set<String> rqTypeSet = new HashSet<String>();
    /**
     * Reused by every getCfgparam call, so parameters added through addCfgparamRequestBean are
     * sent with each later request.
     */
    RequestBean cfgparamRequestBean = new RequestBean();

    /**
     * 增加cfgparamRequestBean变量的元素
     *
     * @param key
     * @param value
     */
    public void addCfgparamRequestBean(String key, String value) {
        cfgparamRequestBean.addParam(key, value);
    }

    private void asynActionAD(JSONObject rootObj, int preCache) {
        JSONObject adObj = rootObj.optJSONObject("androidad");
        // 兼容android广告新增字段部分参数
        JSONObject adObj2 = rootObj.optJSONObject("androidadv2");
        // "androidad" is preferred, "androidadv2" is used when the first is missing or failed, and
        // with neither succeeding the cached "ad_config" is cleared.
        if (adObj != null && adObj.optInt("resultCode") == 0) {
            SPUtil.setString(CKSDK.getInstance().getContext(), "ad_config", adObj
                    .toString());
        } else if (adObj2 != null && adObj2.optInt("resultCode") == 0) {
            SPUtil.setString(CKSDK.getInstance().getContext(), "ad_config", adObj2
                    .toString());
        } else {
            SPUtil.setString(CKSDK.getInstance().getContext(), "ad_config", null); // 获取失败清空
        }

        // CKAd receives adObj2 when adObj is absent or failed and adObj2 succeeded. Otherwise it
        // receives adObj if present, even a failed one, else adObj2, which may be null. For
        // example, adObj with code 1 and adObj2 with code 0 gives adObj2, and both failing gives
        // adObj.
        CKAd.getInstance()
                .asynAction(
                        ((adObj == null || adObj.optInt("resultCode") != 0)
                                && adObj2 != null && adObj2.optInt("resultCode") == 0)
                                ? adObj2 : (adObj != null ? adObj : adObj2),
                        preCache);
    }

    /**
     * 添加getCfgparam接口的参数类型
     *
     * @param rqType
     */
    public void addRqTypeAdd(String rqType) {
        rqTypeSet.add(rqType);
    }

    private void dealWithInitData(Context context, String res) {
        // 初始化电话服务
        TelephonyInfo.getInstance().initConfig(context);
        int sdkVersion = Build.VERSION.SDK_INT;
        // API 22 及以上判断是否应该调用游戏安卓认证
        if (TelephonyInfo.getInstance().isOnlySecSlotHasCard()) {
            if ("CMCC_MM".equals(CKSDK
                    .getInstance().getCarriersSubfix())
                    || "CMCC_ANDGAME"
                    .equals(CKSDK.getInstance()
                            .getCarriersSubfix())) {
                // Below API 22, or with no response text, forcing is switched on.
                if (sdkVersion >= 22 && res != null) {
                    try {
                        JSONObject mmObj = new JSONObject(res).optJSONObject("mmextend");
                        if (mmObj != null) {
                            int resultCode = mmObj.optInt("resultCode");
                            // A negative resultCode forces the switch directly.
                            if (resultCode < 0) {// 返回值为负数，走游戏安卓认证
                                setForceAnd(context, true);
                            } else {
                                // ackType selects which limit and stored counter to compare, and
                                // any other ackType leaves both at 0, so 0 < 0 fails and forcing
                                // is on. With ackType 1, a limit of 3 and a counter of 2, forcing
                                // is off. A counter of 3 turns it on.
                                int realPayTimes = 0, ackType = 0, limitTimes = 0;
                                ackType = mmObj.optInt("ackType");
                                if (ackType == 1) {// 一次响应
                                    limitTimes = mmObj.optInt(ONEACKTIMES);
                                    realPayTimes = getTimes(context, ONEACKTIMES);
                                } else if (ackType == 2) {// 二次响应
                                    limitTimes = mmObj.optInt(TWOEACKTIMES);
                                    realPayTimes = getTimes(context, TWOEACKTIMES);
                                }
                                if (realPayTimes < limitTimes) {
                                    setForceAnd(context, false);
                                } else {
                                    setForceAnd(context, true);
                                }
                            }
                        } else {
                            setForceAnd(context, true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    setForceAnd(context, true);
                }


                // Only under "CMCC_MM" with the flag set: the cached "jsonSdkResult" is rewritten
                // to sdktype "CMCC_ANDGAME" and the exit dialog is requested.
                if (SPUtil.getBoolean(context, "forceAndgame", false) && "CMCC_MM".equals(CKSDK.getInstance().getCarriersSubfix())) {
                    LogUtil.iT("", "由mm强制和游戏调用重启");
                    String jsonSdkResult = SPUtil.getString(context, "jsonSdkResult", "");
                    if (!TextUtils.isEmpty(jsonSdkResult)) {
                        try {
                            JSONObject jsonSdkResultobj = new JSONObject(jsonSdkResult);
                            jsonSdkResultobj.put("sdktype", "CMCC_ANDGAME");
                            SPUtil.setString(context, "jsonSdkResult", jsonSdkResultobj.toString());
                        } catch (JSONException e) {


                        }
                    }

                    // isAlreadyShowExitDialog marks the dialog as shown on its first call, so this
                    // shows it at most once unless the flag is reset.
                    if (!isAlreadyShowExitDialog()) {
                        UIUtils.showExitDialog();
                    }
                }

            }
        } else {
            SPUtil.setBoolean(context, "forceAndgame", false);
        }
        LogUtil.iT("初始化后是否强制和游戏", SPUtil.getBoolean(context, "forceAndgame", false));
    }

    private int getTimes(Context ctx, String key) {
        // Counters that were never stored read as 0.
        return SPUtil.getInt(ctx, key, 0);
    }

    /**
     * 获取cfgparam中的内容，如渠道开关、渠道广告
     */
    public void getCfgparam() {
        // 支持同时查多个接口
        addRqTypeAdd("gamePersonal");
        String rqTypeStr = "";
        if (rqTypeSet.size() >= 1) {
            LogUtil.iT("getInitData", "getInitData begin");
            Iterator<String> it = rqTypeSet.iterator();
            int index = 0;
            // The types are joined with commas and no trailing separator, so {"a", "b"} gives
            // "a,b".
            while (it.hasNext()) {
                if (index == 0) {
                    rqTypeStr += it.next();
                } else {
                    rqTypeStr += "," + it.next();
                }
                index++;
            }

            String sdkSwichUrl = CKSDK.getInstance().getSdkSwichUrl()
                    + "/ck/app/getCfgparam";

            cfgparamRequestBean.addParam("rqType", rqTypeStr);
            cfgparamRequestBean.addParam("mmAppId", CKSDK.getInstance()
                    .getMmAppID());
            cfgparamRequestBean.addParam("versionName", DeviceUtil.getVersionName(CKSDK.getInstance().
                    getContext()));

            // Sends the first four characters of the carrier suffix, so "CMCC_MM" gives "CMCC", or
            // null when there is no suffix.
            String carriers = TextUtils.isEmpty(CKSDK.getInstance()
                    .getCarriersSubfix()) ? null : CKSDK.getInstance()
                    .getCarriersSubfix().substring(0, 4);
            cfgparamRequestBean.addParam("carriers", carriers);
            cfgparamRequestBean.addParam("carriers_type", CKSDK
                    .getInstance().getCarriersSubfix());// 运营商类型
            cfgparamRequestBean.addParam("imsi",
                    DeviceUtil.getIMSI(CKSDK.getInstance().getContext()));
            cfgparamRequestBean.addParam("simNO",
                    DeviceUtil.getSIM(CKSDK.getInstance().getContext()));
            // 终端类型
            cfgparamRequestBean.addParam("os", DeviceUtil.getOS());
            String signMd5 = DeviceUtil
                    .getSignMd5(CKSDK.getInstance().getContext());
            // The signature hash is sent upper-cased. A null hash stays null.
            if (signMd5 != null)
                signMd5 = signMd5.toUpperCase();
            cfgparamRequestBean.addParam("signMD5", signMd5);
            cfgparamRequestBean.addParam("phone_model", DeviceUtil.getMobileModel());

            cfgparamRequestBean.setApiUrl(sdkSwichUrl);

            new HttpAsyncTask<JSONObject>(CKSDK.getInstance().getContext()) {
                @Override
                protected void onPostExecute(JSONObject result) {
                    super.onPostExecute(result);
                    // A null result or a non-zero code changes nothing, so the previously cached
                    // "cfgparam" remains.
                    if (result != null) {
                        try {
                            int resultCode = result.getInt("resultCode");
                            if (0 == resultCode) {
                                // The reply is cached before the channel-switch and ad handlers
                                // run.
                                SPUtil.setString(mContext, "cfgparam",
                                        result.toString());

                                // 处理渠道开关
                                CKUser.getInstance().asyncAction(
                                        result.toString(),
                                        CKUser.ASYNACTION_TYPE0);

                                // 处理渠道广告
                                asynActionAD(result, 1);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.execute(cfgparamRequestBean);

        } else {
            LogUtil.iT("rqTypeSet", " 为空，不请求服务器");
        }

    }

    private void setForceAnd(Context context, boolean forceOrNot) {
        // Under "CMCC_MM" either value is stored. For other carriers only false is written, so
        // this method never sets the flag to true there.
        if ("CMCC_MM".equals(CKSDK.getInstance()
                .getCarriersSubfix())) {
            SPUtil.setBoolean(context, "forceAndgame", forceOrNot);
        } else if(!forceOrNot){
            SPUtil.setBoolean(context, "forceAndgame", forceOrNot);
        }

    }


    /**
     * @return true弹出过提示
     */
    public synchronized boolean isAlreadyShowExitDialog() {
        // Check and set happen under the instance lock: the first call returns false and marks the
        // dialog as shown, and later calls return true.
        if (!alreadyShowExitDialog) {
            setAlreadyShowExitDialog(true);
            return false;
        }
        return alreadyShowExitDialog;
    }

    /**
     * 移除getCfgparam接口的参数类型
     *
     * @param rqType
     */
    public void removeRqTypeAdd(String rqType) {
        rqTypeSet.remove(rqType);
    }

    /**
     * Setting false lets isAlreadyShowExitDialog report false once more.
     */
    public void setAlreadyShowExitDialog(boolean alreadyShowExitDialog) {
        this.alreadyShowExitDialog = alreadyShowExitDialog;
    }
}
