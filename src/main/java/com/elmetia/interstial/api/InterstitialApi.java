/*
 * Static helpers for three interstitial endpoints: querying an interstitial for a display point,
 * and reporting a show and a click. Each builds its URL with ServerConfig.getUrl, creates a
 * request through RequestManager.createRequest with false and the caller's listener, adds form
 * parameters, and returns the int from RequestManager.send. Only the query request declares a
 * success class.
 */
package com.elmetia.interstial.api;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.ServerConfig;
import com.elmetia.community.InterstitialInfo;
import com.elmetia.network.request.RequestManager;

/**
 * 插屏广告相关接口
 */
public class InterstitialApi {

    /**
     * 查询插屏广告信息
     * 
     * @param point 插屏广告的显示点
     * @param listener 查询结果的回调监听器
     * @see InterstitialInfo
     */
    public static int queryInterstitial(String point, KTNetRequestListener listener) {
        String queryInterstitialUrl = ServerConfig.getUrl("game/intersitial/query");
        // The listener receives the outcome asynchronously; the method returns only what send
        // returns.
        KTNetRequest request = RequestManager.createRequest(queryInterstitialUrl, false, listener);
        request.addParameter("point", point);
        // A successful response is mapped to InterstitialInfo, while the two report calls leave
        // the response class unset.
        request.setSuccessClass(InterstitialInfo.class);
        return RequestManager.send(request);
    }

    /**
     * 上报插屏广告显示事件
     * 
     * @param intersitialId 插屏广告ID
     * @param point 广告显示点
     * @param listener 回调监听
     */
    public static int showInterstitial(String intersitialId, String point, KTNetRequestListener listener) {
        String showInterstitialUrl = ServerConfig.getUrl("game/intersitial/show");
        KTNetRequest request = RequestManager.createRequest(showInterstitialUrl, false, listener);
        // The show and click reports send the same two parameters and differ only in URL path.
        request.addParameter("intersitial_id", intersitialId);
        request.addParameter("point", point);
        return RequestManager.send(request);
    }

    /**
     * 上报插屏广告点击事件
     * 
     * @param intersitialId 插屏广告ID
     * @param point 插屏广告显示点
     * @param listener 回调监听
     */
    public static int clickInterstitial(String intersitialId, String point, KTNetRequestListener listener) {
        String clickInterstitialUrl = ServerConfig.getUrl("game/intersitial/click");
        KTNetRequest request = RequestManager.createRequest(clickInterstitialUrl, false, listener);
        request.addParameter("intersitial_id", intersitialId);
        request.addParameter("point", point);
        // The caller gets back the same int that RequestManager.send returns.
        return RequestManager.send(request);
    }
}
