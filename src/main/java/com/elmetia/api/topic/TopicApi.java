package com.elmetia.api.topic;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.ServerConfig;
import com.elmetia.community.FriendModel;
import com.elmetia.community.SearchRecord;
import com.elmetia.community.LikeListResponse;
import com.elmetia.community.PostInfo;
import com.elmetia.community.Reply;
import com.elmetia.community.Topic;
import com.elmetia.community.TopicEntry;
import com.elmetia.community.TopicTipsResult;
import com.elmetia.network.request.RequestManager;

import java.util.ArrayList;

/**
 * Builds and sends topic, reply and user list requests; each method returns the request id from
 * RequestManager.send and results arrive through the listener.
 */
public class TopicApi {
	public static int getUserList(int pageIndex, int pageSize, int sortBy, int sortType, long cursor, KTNetRequestListener listener){
		// Numeric arguments are sent as decimal strings; time carries the paging cursor.
		final String URI = "game/user/list";
		KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl(URI),false,listener);
		request.addParameter("pageindex", ""+pageIndex);
		request.addParameter("pagesize",""+pageSize);
		request.addParameter("sortby",""+sortBy);
		request.addParameter("sorttype",""+sortType);
		request.addParameter("time",""+cursor);
		request.setSuccessObject(new LikeListResponse("users",FriendModel.class));
		return RequestManager.send(request);
	}
	
	public static int getTopicList(int category,int pageIndex, int pageSize,long cursor,KTNetRequestListener listener){
		final String URI = "game/topic/list";
		KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl(URI),false,listener);
		request.addParameter("category", ""+category);
		request.addParameter("pagesize",""+pageSize);
		// Topic lists always use sort values 0 and leave out topped topics, which getToppedTopics
		// fetches separately.
		request.addParameter("sorttype","0");
		request.addParameter("sortby","0");
		request.addParameter("pageindex",""+pageIndex);
		request.addParameter("time",""+cursor);
		request.addParameter("exclude_topped", "1");
		request.setSuccessObject(new LikeListResponse("topics",TopicEntry.class));
		return RequestManager.send(request);
	}
	
	/**
	 * Topped topics take no cursor and are paged by index only.
	 */
	public static int getToppedTopics(int category, int pageIndex, int pageSize, KTNetRequestListener listener) {
		final String uri = "game/topic/list/topped";
		KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl(uri),false,listener);
		request.addParameter("category", ""+category);
		request.addParameter("pagesize",""+pageSize);
		request.addParameter("pageindex",""+pageIndex);
		request.setSuccessObject(new LikeListResponse("topics",Topic.class));
		return RequestManager.send(request);
	}
		
	/**
	 * Despite the name this sends the user list request, with sort values 0.
	 */
	public static int getTopicListDefault(int pageIndex, int pageSize,long cursor,KTNetRequestListener listener){
		return getUserList(pageIndex, pageSize, 0,0, cursor, listener);
	}
	
	
	/**
	 * Search topic list.
	 *
	 * @param pageIndex the page index
	 * @param pageSize the page size
	 * @param cursor the cursor
	 * @param listener the listener
	 * @return the task id
	 */
	public static int searchTopics(int category, String searchWord,int pageIndex, int pageSize,long cursor,KTNetRequestListener listener){
		final String URI = "game/topic/search";
		KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl(URI),false,listener); 
		request.addParameter("category", "" + category);
		request.addParameter("pageindex", ""+pageIndex);
		request.addParameter("pagesize",""+pageSize);
		request.addParameter("time",""+cursor);
		// The keyword is passed through as given; no check for null or empty is made here.
		request.addParameter("keyword",searchWord);
		request.setSuccessObject(new LikeListResponse("topics", TopicEntry.class));
		return RequestManager.send(request);
	}
		
	/**
	 * Gets the reply list.
	 *
	 * @param topicId the topic id
	 * @param pageIndex the page index
	 * @param pageSize the page size
	 * @param sortBy the sort by
	 * @param sortType the sort type
	 * @param cursor the cursor
	 * @param listener the listener
	 * @return the reply list
	 */
	public static int getReplyList(long topicId,int pageIndex,int pageSize,
			int sortBy,int sortType,long cursor,KTNetRequestListener listener){
		final String URL = "topic/reply/list";
		KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl(URL),false,listener);
		request.addParameter("topic_id", ""+topicId);
		request.addParameter("pageindex",""+pageIndex);
		request.addParameter("pagesize",""+pageSize);
		request.addParameter("time",""+cursor);
		request.addParameter("sortby",""+sortBy);
		request.addParameter("sorttype",""+sortType);
		// Replies parse into LikeListResponse under the replies key.
		request.setSuccessObject(new LikeListResponse("replies",Reply.class));
		return RequestManager.send(request);
	}
	
	
	
	/**
	 * Report message.
	 *
	 * @param typeId the id of the reported item
	 * @param type the type
	 * @param rType the rtype
	 * @param listener the listener
	 * @return the task id
	 */
	private static int reportMessage(long typeId,int type,String rType,KTNetRequestListener listener){
		final String URL = "message/report/create";
		KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl(URL),true,listener);
		// Type and id are passed as numbers here, not converted to strings as elsewhere.
		request.addParameter("type", type);
		request.addParameter("type_id", typeId);
		request.addParameter("rtype", rType);
		request.setHttpMethod(1);
		return RequestManager.send(request);
	}
	
	/**
	 * Delete reply.
	 *
	 * @param topicId the topic id
	 * @param replyId the reply id
	 * @param listener the listener
	 * @return the delete reply
	 */
	public static int deleteReply(long topicId,long replyId,KTNetRequestListener listener){
		final String URL = "topic/reply/delete";
		KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl(URL),true,listener);
		request.addParameter("topic_id", String.valueOf(topicId));
		request.addParameter("reply_id", String.valueOf(replyId));
		request.setHttpMethod(1);
		return RequestManager.send(request);
	}
	
	/**
	 * Favorite topic.
	 *
	 * @param topicId the topic id
	 * @param listener the listener
	 * @return the favorite topic
	 */
	public static int favoriteTopic(long topicId,KTNetRequestListener listener){
		final String URL = "game/topic/favorite";
		KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl(URL),true,listener);
		request.addParameter("topic_id", String.valueOf(topicId));
		request.setHttpMethod(1);
		return RequestManager.send(request);
	}
	
	/**
	 * Report topic.
	 * 
	 * @param topicId
	 *            the topic id
	 * @param listener
	 *            the request listener
	 * @return the task id
	 */
	public static int reportTopic(long topicId, String rType,
			KTNetRequestListener listener) {
		// Reports use type 1 for a topic.
		return reportMessage(topicId, 1, rType, listener);
	}

	/**
	 * Report reply.
	 * 
	 * @param replyId
	 *            the reply id
	 * @param listener
	 *            the request listener
	 * @return the task id
	 */
	public static int reportReply(long replyId, String rType,
			KTNetRequestListener listener) {
		// Reports use type 3 for a reply.
		return reportMessage(replyId, 3, rType, listener);
	}

	/**
	 * Gets the popular users.
	 * 
	 * @param listener
	 *            the request listener
	 * @return the popular users
	 */
	public static int getPopularUsers(
			KTNetRequestListener listener) {
		// Sends no paging parameters; the server decides how many users come back.
		final String URI = "game/user/popularlist";
		KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl(URI), false, listener);
		request.setSuccessObject(new LikeListResponse("users",FriendModel.class));
		return RequestManager.send(request);
	}

	/**
	 * Gets the user topic follows.
	 * 
	 * @param userId
	 *            the user id
	 * @param pageIndex
	 *            the page index
	 * @param pageSize
	 *            the page size
	 * @param sortBy
	 *            the sort by
	 * @param sortType
	 *            the sort type
	 * @param cursor
	 *            the cursor
	 * @param listener
	 *            the request listener
	 * @return the user topic follows
	 */
	public static int getUserTopicFollows(String userId, int pageIndex,
			int pageSize, int sortBy, int sortType, long cursor,
			KTNetRequestListener listener) {
		final String URI = "user/topicfollow/list";
		KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl(URI), false, listener);
		request.addParameter("user_id", userId);
		request.addParameter("time", "" + cursor);
		request.addParameter("pageindex", "" + pageIndex);
		request.addParameter("pagesize", "" + pageSize);
		request.addParameter("sortby", "" + sortBy);
		request.addParameter("sorttype", "" + sortType);
		request.setSuccessObject(new LikeListResponse("topics", PostInfo.class));
		return RequestManager.send(request);
	}

	

	/**
	 * Gets the user topic follows.
	 * 
	 * @param userId
	 *            the user id
	 * @param pageIndex
	 *            the page index
	 * @param pageSize
	 *            the page size
	 * @param cursor
	 *            the cursor
	 * @param listener
	 *            the request listener
	 * @return the user topic follows
	 */
	public static int getUserTopicFollowsDefault(String userId, int pageIndex,
			int pageSize, long cursor, KTNetRequestListener listener) {
		// Sort by and sort type are both 0 here.
		return getUserTopicFollows(userId, pageIndex, pageSize, 0, 0, cursor,
				listener);
	}
	
	
	/**
	 * Create reply.
	 *
	 * @param content the content
	 * @param images the images
	 * @param topicId the topic id
	 * @param listener the listener
	 * @return the create reply
	 */
	public static int createReply(String content,ArrayList<byte[]> images,long topicId,KTNetRequestListener listener){
		final String URL = "topic/reply/create";
		KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl(URL),true,listener);
		request.addParameter("content", content);
		request.addParameter("topic_id",topicId);
		if(images != null){
			for(int i=0;i<images.size();i++){
				// Example: two images are sent as images0 and images1.
				request.addFile("images"+i, images.get(i));
			}
		}
		request.setHttpMethod(1);
		request.setSuccessObject(new LikeListResponse("replies",Reply.class));
		return RequestManager.send(request);
	}
	
	/**
	 * Creates the topic.
	 *
	 * @param content the content
	 * @param category the category
	 * @param images the images
	 * @param listener the listener
	 * @return the int
	 */
	public static int createTopic(String content,int category,ArrayList<byte[]> images,KTNetRequestListener listener){
		final String URL = "game/topic/create";
		KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl(URL),true,listener);
		request.addParameter("category", category);
		request.addParameter("content",content);
		if(images != null){
			for(int i=0;i<images.size();i++){
				request.addFile("images"+i, images.get(i));
			}
		}
		request.setHttpMethod(1);
		return RequestManager.send(request);
	}
	
	/**
	 * Gets the hot keywords.
	 *
	 * @param count the count
	 * @param listener the listener
	 * @return the hot keywords
	 */
	public static int getHotKeywords(String count,KTNetRequestListener listener){
		final String URL = "game/keyword/hots";
		KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl(URL),false,listener);
		// Method 0 is used for read requests and 1 for changes; count is passed as a string as
		// given.
		request.setHttpMethod(0);
		request.addParameter("count",count);
		request.setSuccessObject(new LikeListResponse("hots",SearchRecord.class));
		return RequestManager.send(request);
	}
	
	/**
	 * Gets the topic tip.
	 *
	 * @param keyWord the key word
	 * @param count the count
	 * @param listener the listener
	 * @return the topic tip
	 */
	public static int getKeywordTips(String keyWord,String count,KTNetRequestListener listener){
		final String URL = "game/keyword/tips";
		KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl(URL),false,listener);
		request.addParameter("keyword",keyWord);
		request.setHttpMethod(0);
		request.addParameter("count",count);
		// Parses the whole response into TopicTipsResult rather than a keyed list.
		request.setSuccessClass(TopicTipsResult.class);
		return RequestManager.send(request);
	}
	
	/**
	 * like reply of a topic
	 * @param replyId
	 * @param topicId
	 * @param l
	 * @return
	 */
	public static int likeReply(long replyId,long topicId,KTNetRequestListener l){
		final String URL = "topic/reply/like";
		KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl(URL), true, l);
		request.addParameter("reply_id", String.valueOf(replyId));
		request.addParameter("topic_id", String.valueOf(topicId));
		request.setHttpMethod(1);
		return RequestManager.send(request);
	}
	
	/**
	 * unFavorite topic 
	 * @param topicId
	 * @param l
	 * @return
	 */
	public static int unfavoriteTopic(long topicId,KTNetRequestListener l){
		final String  URL = "game/topic/favorite/delete";
		KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl(URL), true, l);
		request.addParameter("topic_id", String.valueOf(topicId));
		request.setHttpMethod(1);
		return RequestManager.send(request);
	}
	
	
	/**
	 * like topic
	 * @param topicId
	 * @param l
	 * @return
	 */
	public static int likeTopic(String topicId,KTNetRequestListener l){
		// The topic id is a string here, unlike the long ids of the other topic calls.
		final String URL = "game/topic/like";
		KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl(URL), true, l);
		request.addParameter("topic_id", String.valueOf(topicId));
		request.setHttpMethod(1);
		request.setSuccessObject(new LikeListResponse("topics",PostInfo.class));
		return RequestManager.send(request);
	}

	/**
	 * Unlike reply
	 * @param replyId
	 * @param pageId
	 * @param l
	 * @return
	 */
	public static int unlikeReply(long replyId,long pageId,KTNetRequestListener l){
		final String URL = "topic/reply/like/delete";
		KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl(URL), true, l);
		request.addParameter("reply_id", String.valueOf(replyId));
		// The page id argument is sent as topic_id.
		request.addParameter("topic_id", String.valueOf(pageId));
		request.setHttpMethod(1);
		return RequestManager.send(request);
	}
	
	/**
	 * Gets the topic detail.
	 *
	 * @param topicId the topic id
	 * @param l the l
	 * @return the topic detail
	 */
	public static int getTopicDetail(long topicId,KTNetRequestListener l){
		final String URL = "game/topic/detail";
		KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl(URL), false, l);
		request.addParameter("topic_id", String.valueOf(topicId));
		request.setHttpMethod(0);
		// The detail response is parsed straight into a Topic.
		request.setSuccessClass(Topic.class);
		return RequestManager.send(request);
	}
	
	 /**
	  * Unlike topic.
	  *
	  * @param topicId the topic id
	  * @param l the listener
	  * @return the int
	  */
	 public static int unlikeTopic(String topicId,KTNetRequestListener l){
		 	final String URL = "game/topic/like/delete";
		 	KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl(URL), true, l);
		 	request.addParameter("topic_id", String.valueOf(topicId));
		 	request.setHttpMethod(1);
		 	request.setSuccessObject(new LikeListResponse("topics",PostInfo.class));
		 	return RequestManager.send(request);
	 }
	 
	 /**
	  * Delete topic.
	  *
	  * @param topicId the topic id
	  * @param l the l
	  * @return the int
	  */
	 public static int deleteTopic(long topicId,KTNetRequestListener l){
		 final String URL = "game/topic/delete";
		 KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl(URL), true, l);
		 request.addParameter("topic_id", String.valueOf(topicId));
		 request.setHttpMethod(1);
		 request.setSuccessObject(new LikeListResponse("topics",PostInfo.class));
		return RequestManager.send(request);
	 }
	 
	 /**
	  * get topic summaries.
	  *
	  * @param topicIds the topic ids
	  * @param l the l
	  * @return the topic summaries
	  */
	 public static int getTopicSummaries(String topicIds,KTNetRequestListener l){
		 final String URL = "game/topic/summaries";
		 KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl(URL), false, l);
		 request.addParameter("topic_ids", topicIds);
		 request.setHttpMethod(0);
		 request.setSuccessObject(new LikeListResponse("summaries",Topic.TopicState.class));
		 return RequestManager.send(request);
	 }
}
