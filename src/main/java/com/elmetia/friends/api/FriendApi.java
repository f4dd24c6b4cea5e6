package com.elmetia.friends.api;

import com.elmetia.community.ChatRequest;
import com.elmetia.community.FriendModel;
import com.elmetia.community.LikeListResponse;
import com.elmetia.community.TopicModel;
import com.elmetia.community.UserModel;
import com.elmetia.core.ServerConfig;
import com.elmetia.network.request.RequestManager;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;

/**
 * Friends: the login user's friend requests, friends and their topics, SNS friends who use the
 * community, and random users. Each call returns the request's tag.
 */
public class FriendApi {

	/** Tells the server that the login user is signed in to chat. */
	public static int activeChatUser(KTNetRequestListener listener) {
		// needsToken true: only a logged-in user can make this call. Every call here returns the
		// tag that RequestManager.cancel takes.
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/chat/user/active"), true, listener);
		r.setHttpMethod(1);
		return RequestManager.send(r);
	}

	/** The topics of the login user's friends, newest first, from item offset. */
	public static int fetchTopics(int offset, int count, KTNetRequestListener listener) {
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/friend/topic/list"), true, listener);
		r.addParameter("offset", offset);
		r.addParameter("count", count);
		// On success the listener gets a LikeListResponse of TopicModel read under "feeds", not a
		// plain JSONObject.
		r.setSuccessObject(new LikeListResponse("feeds", TopicModel.class));
		return RequestManager.send(r);
	}

	/** The community users among the given SNS users (ids joined with ","). */
	public static int fetchSnsFriends(String snsType, String snsUserIds, KTNetRequestListener listener) {
		// needsToken false: this works without a login, and the token is still sent when a user is
		// logged in.
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/friend/sns/list"), false, listener);
		r.addParameter("snstype", snsType);
		r.addParameter("sns_user_ids", snsUserIds);
		r.setHttpMethod(1);
		r.setSuccessObject(new LikeListResponse("users", FriendModel.class));
		return RequestManager.send(r);
	}

	/**
	 * Asks the user userId to become the login user's friend; this needs a login.
	 */
	public static int sendFriendRequest(String userId, KTNetRequestListener listener) {
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/friend/request/create"), true, listener);
		r.addParameter("user_id", userId);
		r.setHttpMethod(1);
		return RequestManager.send(r);
	}

	/** The friend requests the login user has received, newest first, from item offset. */
	public static int fetchFriendRequests(int offset, int count, long cursor, KTNetRequestListener listener) {
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/friend/request/list"), true, listener);
		r.addParameter("offset", offset);
		r.addParameter("count", count);
		// cursor is sent along with offset and count.
		r.addParameter("cursor", cursor);
		r.setSuccessObject(new LikeListResponse("requests", UserModel.class));
		return RequestManager.send(r);
	}

	/**
	 * Removes one received request without making its sender a friend.
	 */
	public static int deleteFriendRequest(String requestId, KTNetRequestListener listener) {
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/friend/request/delete"), true, listener);
		r.addParameter("request_id", requestId);
		r.setHttpMethod(1);
		return RequestManager.send(r);
	}

	/** Makes the requester a friend; the reply is a ChatRequest naming the new friend. */
	public static int acceptFriendRequest(String requestId, KTNetRequestListener listener) {
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/friend/request/accept"), true, listener);
		r.addParameter("request_id", requestId);
		r.setHttpMethod(1);
		// The reply is parsed into a ChatRequest, so the listener gets that in place of the
		// JSONObject.
		r.setSuccessClass(ChatRequest.class);
		return RequestManager.send(r);
	}

	/** Deletes every friend request the login user has received. */
	public static int ignoreAllFriendRequests(KTNetRequestListener listener) {
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/friend/request/ignoreall"), true, listener);
		r.setHttpMethod(1);
		return RequestManager.send(r);
	}

	/** A user's friends. */
	public static int getUserList(String userId, KTNetRequestListener listener) {
		// Any user's friends can be fetched, so no token is required.
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/friend/list"), false, listener);
		r.addParameter("user_id", userId);
		r.setSuccessObject(new LikeListResponse("users", FriendModel.class));
		return RequestManager.send(r);
	}

	/** count random community users, as FriendModel. */
	public static int getRandomUsers(int count, KTNetRequestListener listener) {
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/user/randomlist"), false, listener);
		r.addParameter("count", count);
		r.setSuccessObject(new LikeListResponse("users", FriendModel.class));
		return RequestManager.send(r);
	}
}
