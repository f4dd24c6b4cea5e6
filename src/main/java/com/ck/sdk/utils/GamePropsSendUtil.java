/*
 * Posts a signed JSON record of a purchased item to a callback URL on a separate thread.
 * buildRequestBean gathers order and product fields from PayParams plus channel and game ids from
 * the CKSDK singleton, then adds an MD5 signature. sendGameProps builds that object and starts a
 * new Thread that posts it through HttpPostUtil, and it discards the returned status.
 */
package com.ck.sdk.utils;

import android.app.Activity;

import com.ck.sdk.CKSDK;
import com.ck.sdk.PayParams;
import com.ck.sdk.utils.net.HttpPostUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GamePropsSendUtil {

    /**
     * 在后台线程中把道具信息发送到回调地址
     *
     * @param params
     * @param uid
     * @param gamePwd
     * @param gamePropsCallbackUrl
     */
    public static void sendGameProps(final Activity context, final PayParams params, final String uid, final String gamePwd, final String gamePropsCallbackUrl) {


        try {
            // The object is built on the caller's thread, so a JSONException is caught here and no
            // thread is started.
            final JSONObject json = buildRequestBean(params, uid, gamePwd);

            new Thread() {
                public void run() {
                    HttpPostUtil.doHttpPostReturnStatus(context, gamePropsCallbackUrl, json.toString(), "application/xml; charset=UTF-8");
                }
            }.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 构造请求参数的json对象
     *
     * @param params
     * @return
     * @throws JSONException
     */
    private static JSONObject buildRequestBean(PayParams params, String uid, String gamePwd) throws JSONException {
        String channelId = CKSDK.getInstance().getChannelNo();
        String gameId = String.valueOf(CKSDK.getInstance().getCKAppID());
        JSONObject bean = new JSONObject();
        bean.put("orderId", params.getOrderID());
        bean.put("uid", uid);
        bean.put("prices", params.getPrice());
        bean.put("productId", params.getProductId());
        bean.put("productName", params.getProductName());
        bean.put("channelId", CKSDK.getInstance().getChannelNo());
        bean.put("gameId", gameId);
        // Creation time in epoch milliseconds. It is not part of the signature.
        bean.put("create_time", System.currentTimeMillis());

        // 透传参数
        bean.put("attach", params.getExtension());
        // 签名数据
        //sign=md5(uid + channelId + gameId + orderId + productId + 密钥 )
        String sign = EncryptUtils.md5(String.format("%s%s%s%s%s%s", uid, channelId, gameId, params.getOrderID(), params.getProductId(), gamePwd));

        bean.put("sign", sign);
        return bean;
    }
}
