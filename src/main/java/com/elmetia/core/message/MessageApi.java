package com.elmetia.core.message;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.ServerConfig;
import com.elmetia.community.MessageListResult;
import com.elmetia.community.MainPageResponse;
import com.elmetia.community.RewardResponse;
import com.elmetia.community.RewardResult;
import com.elmetia.community.GameModel;
import com.elmetia.community.ImageItem;
import com.elmetia.community.LikeListResponse;
import com.elmetia.community.Notice;
import com.elmetia.community.RewardStatus;
import com.elmetia.community.StateMessages;
import com.elmetia.community.Topic;
import com.elmetia.network.request.RequestManager;
import com.elmetia.open.KTRewardItem;

public class MessageApi {
	/**
	 * get user's message list
	 * @param last_msg_id
	 * 			maximum message id in the list
	 * @param pageSize
	 * 			page size
	 * @param theListener
	 * @return KTNetRequest id
	 */
	public static int getMessageList(int last_msg_id,int pageSize,KTNetRequestListener theListener){
		// The boolean argument to createRequest differs between endpoints here (true for state
		// queries, emptying, deleting and rewards), so copy it per endpoint rather than assuming a
		// default.
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/msgbox/list"), false, theListener);
		// Numeric ids are sent as strings; an id of 0 is sent as "0", not omitted.
		r.addParameter("last_msg_id", last_msg_id + "");
		r.addParameter("pagesize", pageSize + "");
		// The response is parsed from the "contents" array into Notice items; the same parser is
		// used by getLatestMessages so both lists share one item type.
		r.setSuccessObject(new MessageListResult("contents", Notice.class));
		return  RequestManager.send(r);
	}
	
	/**
	 * request random player list<br/>
	 * 
	 * @param theListener 
	 */
	public static int getRandomUsers(int count, KTNetRequestListener theListener) {
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/user/randomlist"), false, theListener);
		// Unlike getMessageList, count is passed as an int without string conversion.
		r.addParameter("count", count);
		r.setSuccessObject(new LikeListResponse("users", ImageItem.class));
		return RequestManager.send(r);
	}
	
	/**
	 * 
	 * @param timeStamp
	 * 			query message since this timeStamp
	 * @param theListener
	 * @return
	 */
	public static int queryStateMessages(long timeStamp,KTNetRequestListener theListener){
		// The timestamp is sent as a long under "time".
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("query/state/messages"), true, theListener);
		r.addParameter("time", timeStamp);
		r.setSuccessClass(StateMessages.class);
		return RequestManager.send(r);
	}
	
	/**
	 * get the general base info
	 * @param theListener
	 * @return
	 */
	public static int getBaseInfo(KTNetRequestListener theListener){
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/general/baseinfo"), false, theListener);
		// This extra lets the base info request go out even before the enabled check has run,
		// since other requests may depend on its result.
		r.putExtra("skip-ktenabled-check", true);
		return RequestManager.send(r);
	}

	/**
	 * call shareTopic after user shares this topic
	 * @param topic_id
	 * 			the shared topic_id
	 * @param theListener
	 * @return request id, the response is parsed as RewardStatus
	 */
	public static int shareTopic(String topic_id,KTNetRequestListener theListener){
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/share/shared"), false, theListener);
		r.addParameter("topic_id",topic_id);
		// Method 1 is used for calls that change state on the server; the read-only list calls
		// leave the method unset.
		r.setHttpMethod(1);
		r.setSuccessClass(RewardStatus.class);
		return RequestManager.send(r);
	}

	/**
	 * request the deeplink of a message
	 * @param msg_id
	 * 			the message id
	 * @param open_udid
	 * 			the open udid
	 * @param theListener
	 */
	public static int requestDeeplink(String msg_id,String open_udid,KTNetRequestListener theListener){
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/deeplink/request"), false, theListener);
		r.addParameter("msg_id", msg_id);
		// Concatenating with "" turns a null open_udid into the text "null" instead of passing
		// null.
		r.addParameter("open_udid",""+open_udid);
		r.setHttpMethod(1);
		r.setSuccessClass(RewardResult.class);
		return RequestManager.send(r);
	}

	/**
	 * get mainpage content
	 * @return MainPageResponse data
	 */
	public static int getMainPageContent(KTNetRequestListener listener) {
		// The endpoint name carries its own version suffix; changing it changes the response shape
		// MainPageResponse must parse.
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/mainpage/content_v_1_3_4"), false, listener);
		r.setSuccessClass(MainPageResponse.class);
		return RequestManager.send(r);
	}
	
	/**
	 * Sends msg_id with method 1; no success class is set, so the listener gets the response
	 * unparsed.
	 */
	public static int getPromotion(String msg_id, KTNetRequestListener listener) {
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/message/promotion"), false, listener);
		r.addParameter("msg_id", msg_id);
		r.setHttpMethod(1);
		return RequestManager.send(r);
	}

	/**
	 * request store app's information
	 * @return
	 */
	public static int getStoreContent(KTNetRequestListener listener) {
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/store/content"), false, listener);
		r.setSuccessObject(new LikeListResponse("games",GameModel.class));
		return RequestManager.send(r);
	}
	
	/**
	 * 
	 * @param last_msg_id
	 * 			msg id max number
	 * @param listener
	 * @return messages which have id bigger than the last_msg_id
	 */
	public static int getLatestMessages(String last_msg_id,KTNetRequestListener listener){
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/msgbox/latest"), false, listener);
		// last_msg_id is already a String; appending "" only turns null into "null".
		r.addParameter("last_msg_id", last_msg_id+"");
		r.setSuccessObject(new MessageListResult("contents", Notice.class));
		return RequestManager.send(r);
	}
	
	/**
	 * 
	 * @param listener
	 * @return only successful
	 */
	public static int emptyMessageBox(KTNetRequestListener listener){
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/msgbox/empty"), true, listener);
		r.setHttpMethod(1);
		return RequestManager.send(r);
	}
	
	/**
	 * delete the message with the given msg_id
	 * @param msg_id
	 * 				the message id
	 * @param listener
	 * @return only successful
	 */
	public static int deleteMessage(String msg_id,KTNetRequestListener listener){
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/msgbox/delete"), true, listener);
		r.addParameter("msg_id", msg_id);
		r.setHttpMethod(1);
		return RequestManager.send(r);
	}
	
	/**
	 * upload startup
	 * @param listener
	 * @return only successful
	 */
	public static int uploadStartup(KTNetRequestListener listener){
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/startup/upload"), false, listener);
		r.setHttpMethod(1);
		return RequestManager.send(r);
	}
	
	/**
	 * request for rewards
	 * @param msg_id
	 * 			msg_id we want to request
	 * @param listener
	 * @return response extends RewardResponse
	 */
	public static int requestRewards(String msg_id,KTNetRequestListener listener){
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/rewards/request"), true, listener);
		r.addParameter("msg_id", msg_id);
		r.setHttpMethod(1);
		// Reward items arrive under "contents" and are parsed as KTRewardItem.
		r.setSuccessObject(new RewardResponse("contents",KTRewardItem.class));
		return RequestManager.send(r);
	}
	
	/**
	 * tell server that the messages have been read
	 * @param msg_ids
	 * 			string concat with ","
	 * @param listener
	 * @return only successful
	 */
	public static int readMessages(String msg_ids,KTNetRequestListener listener){
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/msgbox/read"), false, listener);
		// msg_ids is one comma-joined string, e.g. "12,15,20", not a list.
		r.addParameter("msg_ids", msg_ids);
		r.setHttpMethod(1);
		// Marking messages read can return rewards, so it uses the same parser as requestRewards.
		r.setSuccessObject(new RewardResponse("contents",KTRewardItem.class));
		return RequestManager.send(r);
	}
	
	/**
	 * validate for msg_ids
	 * @param msg_ids
	 * 				string concat with ","
	 * @param listener
	 * @return only successful
	 */
	public static int validateMessages(String msg_ids,KTNetRequestListener listener){
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/msgbox/validate"), false, listener);
		r.addParameter("msg_ids", msg_ids);
		r.setHttpMethod(1);
		return RequestManager.send(r);
	}
	
	/**
	 * tell server that the msg_id has been click
	 * 
	 * @param msg_id
	 * @param listener
	 * @return the corresponding topic after msg_id has been click
	 */
	public static int clickMessage(String msg_id,KTNetRequestListener listener){
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/msgbox/click"), false, listener);
		r.addParameter("msg_id", msg_id);
		r.setHttpMethod(1);
		// The click response is parsed as the Topic the message points to.
		r.setSuccessClass(Topic.class);
		return RequestManager.send(r);
	}
	
}
