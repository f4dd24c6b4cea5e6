/*
 * Builds and sends the account requests: each method creates a KTNetRequest for one server path
 * from ServerConfig.getUrl, adds its parameters, sets the type the reply is read into, and returns
 * whatever RequestManager.send returns. The caller's KTNetRequestListener goes into createRequest
 * with the request, since the methods themselves return only that int and no reply model. Every
 * password argument passes through HashUtil.hash before it becomes a parameter, so the login,
 * registration and reset calls all send the same transformed value. The methods keep no state of
 * their own and need no particular call order.
 */
package com.elmetia.account.api;

import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.HashUtil;
import com.elmetia.community.AccountListModel;
import com.elmetia.community.ForgetPasswordModel;
import com.elmetia.community.FriendModel;
import com.elmetia.community.LikeListResponse;
import com.elmetia.community.PrivacyPolicyModel;
import com.elmetia.community.ResultModel;
import com.elmetia.community.Topic;
import com.elmetia.core.ServerConfig;
import com.elmetia.network.request.RequestManager;

import java.util.ArrayList;

/**
 * 账户相关
 */
public class AccountApi {

    /**
     * Passes true as createRequest's second argument, as do modifyProfile and modifyNickname,
     * where every other method here passes false. Old and new passwords are hashed with the same
     * HashUtil.hash used at login and registration, and the reply is read as a ResultModel rather
     * than a user model.
     */
    public static int resetPassword(String oldPassword, String newPassword, KTNetRequestListener listener) {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("user/account/resetpwd"), true, listener);
        request.addParameter("password", HashUtil.hash(oldPassword));
        request.addParameter("newpassword", HashUtil.hash(newPassword));
        // Every method that calls setHttpMethod uses this same value 1. getProfile,
        // getPrivacyPolicy, getLikers and getFavoriteTopics never call it and keep the request's
        // default method.
        request.setHttpMethod(1);
        request.setSuccessClass(ResultModel.class);
        return RequestManager.send(request);
    }

    /**
     * Fetches one user's profile by user_id into a FriendModel, the same reply type the login and
     * registration calls use.
     */
    public static int getProfile(String userId, KTNetRequestListener listener) {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("user/account/profile"), false, listener);
        request.addParameter("user_id", userId);
        request.setSuccessClass(FriendModel.class);
        return RequestManager.send(request);
    }

    /**
     * Sets a new password from a phone number plus SMS verify code, with no old password; it uses
     * the same phone_regioncode and phone_number names as the other phone calls. Only the password
     * is hashed; the verify code is sent as given.
     */
    public static int resetPasswordBySms(String countryCode, String phoneNumber, String password,
                                         String verifyCode, KTNetRequestListener listener) {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("user/account/resetpwd_by_sms_verifycode"), false, listener);
        request.addParameter("phone_regioncode", countryCode);
        request.addParameter("phone_number", phoneNumber);
        request.addParameter("newpassword", HashUtil.hash(password));
        request.addParameter("verifycode", verifyCode);
        request.setHttpMethod(1);
        request.setSuccessClass(ResultModel.class);
        return RequestManager.send(request);
    }

    /**
     * The nickname goes out under the parameter name username; this method and loginByNickname
     * build identical parameter sets and differ only in path.
     */
    public static int registerByNickname(String nickname, String password, KTNetRequestListener listener) {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("user/account/register_by_nickname"), false, listener);
        request.addParameter("password", HashUtil.hash(password));
        request.addParameter("username", nickname);
        request.setHttpMethod(1);
        request.setSuccessClass(FriendModel.class);
        return RequestManager.send(request);
    }

    public static int loginByNickname(String nickname, String password, KTNetRequestListener listener) {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("user/account/login_by_nickname"), false, listener);
        request.addParameter("password", HashUtil.hash(password));
        request.addParameter("username", nickname);
        request.setHttpMethod(1);
        request.setSuccessClass(FriendModel.class);
        return RequestManager.send(request);
    }

    /**
     * Logs in with only an external game user id, sent as login_user_id, and no password.
     */
    public static int loginByGame(String gameUserId, KTNetRequestListener listener) {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("user/account/login_by_game"), false, listener);
        request.addParameter("login_user_id", gameUserId);
        request.setHttpMethod(1);
        request.setSuccessClass(FriendModel.class);
        return RequestManager.send(request);
    }

    public static int bindPhone(String countryCode, String phoneNumber, String password,
                                        String verifyCode, KTNetRequestListener listener) {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("user/account/bind_phone"), false, listener);
        request.addParameter("phone_regioncode", countryCode);
        request.addParameter("phone_number", phoneNumber);
        // TextUtils.isEmpty is true for null as well as "", so a missing password omits the
        // parameter instead of being hashed; the verify code is added unconditionally.
        if (!TextUtils.isEmpty(password)) {
            request.addParameter("password", HashUtil.hash(password));
        }
        request.addParameter("verifycode", verifyCode);
        request.setHttpMethod(1);
        request.setSuccessClass(FriendModel.class);
        return RequestManager.send(request);
    }

    public static int loginByPhone(String countryCode, String phoneNumber, String password, KTNetRequestListener listener) {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("user/account/login_by_phone"), false, listener);
        request.addParameter("phone_regioncode", countryCode);
        request.addParameter("phone_number", phoneNumber);
        request.addParameter("password", HashUtil.hash(password));
        request.setHttpMethod(1);
        request.setSuccessClass(FriendModel.class);
        return RequestManager.send(request);
    }

    /**
     * Unlike bindPhone, the password here is hashed unconditionally, so a null password is handed
     * straight to HashUtil.hash.
     */
    public static int registerByPhone(String countryCode, String phoneNumber, String password, String verifyCode,
                                      KTNetRequestListener listener) {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("user/account/register_by_phone"), false, listener);
        request.addParameter("phone_regioncode", countryCode);
        request.addParameter("phone_number", phoneNumber);
        request.addParameter("password", HashUtil.hash(password));
        request.addParameter("verifycode", verifyCode);
        request.setHttpMethod(1);
        request.setSuccessClass(FriendModel.class);
        return RequestManager.send(request);
    }

    /**
     * Starts recovery from an email address alone; ForgetPasswordModel is used as a reply type by
     * no other method here.
     */
    public static int forgetPassword(String email, KTNetRequestListener listener) {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("user/account/forgetpwd"), false, listener);
        request.addParameter("email", email);
        request.setHttpMethod(1);
        request.setSuccessClass(ForgetPasswordModel.class);
        return RequestManager.send(request);
    }

    /**
     * The action int is forwarded as is and selects nothing in this class. resetPasswordBySms,
     * bindPhone and registerByPhone are the methods here that take a verifyCode argument.
     */
    public static int requestSmsVerifyCode(String countryCode, String phoneNumber, int action, KTNetRequestListener listener) {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("service/sms/verifycode"), false, listener);
        request.addParameter("phone_regioncode", countryCode);
        request.addParameter("phone_number", phoneNumber);
        request.addParameter("action", action);
        request.setHttpMethod(1);
        request.setSuccessClass(ResultModel.class);
        return RequestManager.send(request);
    }

    /**
     * Sends no parameters; only the path and the PrivacyPolicyModel reply type set it apart.
     */
    public static int getPrivacyPolicy(KTNetRequestListener listener) {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("user/account/privacypolicy"), false, listener);
        request.setSuccessClass(PrivacyPolicyModel.class);
        return RequestManager.send(request);
    }

    /**
     * Sends the same snstype and sns_user_id pair as loginOrRegisterBySns; the two differ only in
     * path.
     */
    public static int loginBySns(String snsType, String snsId, KTNetRequestListener listener) {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("user/account/login_by_sns"), false, listener);
        request.addParameter("snstype", snsType);
        request.addParameter("sns_user_id", snsId);
        request.setHttpMethod(1);
        request.setSuccessClass(FriendModel.class);
        return RequestManager.send(request);
    }

    public static int loginOrRegisterBySns(String snsType, String snsId, KTNetRequestListener listener) {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("user/account/login_register_by_sns"), false, listener);
        request.addParameter("snstype", snsType);
        request.addParameter("sns_user_id", snsId);
        request.setHttpMethod(1);
        request.setSuccessClass(FriendModel.class);
        return RequestManager.send(request);
    }

    /**
     * Argument order is nickname, snsId, snsType, so id and type come in the reverse order of the
     * two SNS login methods and must be swapped when switching between them.
     */
    public static int registerBySns(String nickname, String snsId, String snsType, KTNetRequestListener listener) {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("user/account/register_by_sns"), false, listener);
        request.addParameter("nickname", nickname);
        request.addParameter("sns_user_id", snsId);
        request.addParameter("snstype", snsType);
        request.setHttpMethod(1);
        request.setSuccessClass(FriendModel.class);
        return RequestManager.send(request);
    }

    /**
     * Pages by pageindex and pagesize plus a time string, whereas getFavoriteTopics pages by
     * cursor and count. The reply goes through a LikeListResponse built with the name users and
     * FriendModel.class, passed to setSuccessObject instead of a plain success class.
     */
    public static int getLikers(String userId, String time, int page, int count, KTNetRequestListener listener) {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("user/liker/list"), false, listener);
        request.addParameter("user_id", userId);
        request.addParameter("time", time);
        request.addParameter("pageindex", page);
        request.addParameter("pagesize", count);
        request.setSuccessObject(new LikeListResponse("users", FriendModel.class));
        return RequestManager.send(request);
    }

    /**
     * Same LikeListResponse approach, here with the name topics and Topic.class as the element
     * type.
     */
    public static int getFavoriteTopics(String userId, int cursor, int count, KTNetRequestListener listener) {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("user/topicfavorite/list"), false, listener);
        request.addParameter("user_id", userId);
        request.addParameter("cursor", cursor);
        request.addParameter("count", count);
        request.setSuccessObject(new LikeListResponse("topics", Topic.class));
        return RequestManager.send(request);
    }

    /**
     * Sends city, email, gender and the nickname (under platform_nickname) from userInfo, plus the
     * byte array as a file part named headdata. userInfo must not be null, because its fields are
     * read directly.
     */
    public static int modifyProfile(FriendModel userInfo, String password, byte[] data, KTNetRequestListener listener) {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("user/account/modifyprofile"), true, listener);
        request.addParameter("city", userInfo.city);
        request.addParameter("email", userInfo.email);
        request.addParameter("gender", userInfo.gender);
        request.addParameter("platform_nickname", userInfo.nickname);
        // A null or empty password adds no password parameter, so a profile edit can be sent
        // without one.
        if (!TextUtils.isEmpty(password)) {
            request.addParameter("password", HashUtil.hash(password));
        }
        request.addFile("headdata", data);
        request.setHttpMethod(1);
        request.setSuccessClass(FriendModel.class);
        return RequestManager.send(request);
    }

    /**
     * Uses the game/user path rather than user/account and sends only the nickname, under the name
     * nickname rather than platform_nickname as modifyProfile does.
     */
    public static int modifyNickname(FriendModel userInfo, KTNetRequestListener listener) {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("game/user/modify_profile"), true, listener);
        request.addParameter("nickname", userInfo.nickname);
        request.setHttpMethod(1);
        request.setSuccessClass(FriendModel.class);
        return RequestManager.send(request);
    }

    public static int getProfilesByIds(ArrayList<String> ids, KTNetRequestListener listener) {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("user/profile/by_ids"), false, listener);
        int index = 0;
        StringBuffer sb = new StringBuffer();
        if (ids != null) {
            int size = ids.size();
            for (String userId : ids) {
                sb.append(userId);
                // The index check leaves out the comma after the last element: for ["7", "9",
                // "12"] size is 3, commas follow indexes 0 and 1, giving "7,9,12". A null or empty
                // list leaves sb empty, so ids is sent as an empty string; a null element is
                // appended as the text null.
                if (index < size - 1) {
                    sb.append(',');
                }
                index++;
            }
        }
        request.addParameter("ids", sb.toString());
        request.setHttpMethod(1);
        request.setSuccessObject(new LikeListResponse("users", FriendModel.class));
        return RequestManager.send(request);
    }


    /**
     * Sends the same platform_login_code as queryPlatformLogin, plus a select_token and a
     * select_index that is forwarded without any range check.
     */
    public static int loginByPlatformGameAccess(String platformLoginCode, String selectToken, int selectIndex, KTNetRequestListener listener) {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("user/account/login_by_platform_game_access"), false, listener);
        request.addParameter("platform_login_code", platformLoginCode);
        request.addParameter("select_token", selectToken);
        request.addParameter("select_index", selectIndex);
        request.setHttpMethod(1);
        request.setSuccessClass(FriendModel.class);
        return RequestManager.send(request);
    }

    /**
     * Sends only platform_login_code and reads the reply as AccountListModel, the only use of that
     * type in this class.
     */
    public static int queryPlatformLogin(String platformLoginCode, KTNetRequestListener listener) {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("user/account/login_by_platform_game_query"), false, listener);
        request.addParameter("platform_login_code", platformLoginCode);
        request.setHttpMethod(1);
        request.setSuccessClass(AccountListModel.class);
        return RequestManager.send(request);
    }
}
