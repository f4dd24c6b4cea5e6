package com.elmetia.chat.api;

import com.elmetia.core.ServerConfig;
import com.elmetia.network.request.RequestManager;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;

/**
 * Chat calls to the community server.
 */
public class ChatApi {

	/**
	 * The chat group of a game's guild; the reply is a JSONObject
	 * {"chat_group_key": {gameCode: groupId}}.
	 */
	public static int requestGroupKey(String gameCode, KTNetRequestListener listener) {
		KTNetRequest r = RequestManager.createRequest(ServerConfig.getUrl("game/chat/group/key"), true, listener);
		// The reply keys the group id by this same code inside chat_group_key.
		r.addParameter("game_code", gameCode);
		return RequestManager.send(r);
	}
}
