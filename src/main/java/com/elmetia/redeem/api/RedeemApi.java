/*
 * Builds and sends the two redeem-code requests. Each one parses a successful reply into a
 * RewardResponse whose "contents" entries are read as KTRewardItem, and each returns the request
 * id from RequestManager.send so callers can track it.
 */
package com.elmetia.redeem.api;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.ServerConfig;
import com.elmetia.network.request.RequestManager;
import com.elmetia.open.KTRewardItem;
import com.elmetia.community.RewardResponse;

public class RedeemApi {
    /**
     * The time sent here is chosen by the caller. RedemptionResultController later checks the
     * reply with isValidAt against the same value.
     */
    public static int useRedeemCode(String code, long reauestTime, KTNetRequestListener listener) {
        String url = ServerConfig.getUrl("game/redeem/usage");
        KTNetRequest request = RequestManager.createRequest(url, true, listener);
        request.addParameter("redeem_code", code);
        request.addParameter("time", reauestTime);
        request.setHttpMethod(1);
        request.setSuccessObject(new RewardResponse("contents", KTRewardItem.class));
        int requestId = RequestManager.send(request);
        return requestId;
    }
    
    /**
     * Sends only the code, with no time. Its reply supplies the reward list and the redeemCode
     * that useRedeemCode is later called with.
     */
    public static int checkRedeemCode(String code, KTNetRequestListener listener) {
        String url = ServerConfig.getUrl("game/redeem/check");
        KTNetRequest request = RequestManager.createRequest(url, false, listener);
        request.addParameter("redeem_code", code);
        request.setSuccessObject(new RewardResponse("contents", KTRewardItem.class));
        request.setHttpMethod(1);
        int requestId = RequestManager.send(request);
        return requestId;
    }
}
