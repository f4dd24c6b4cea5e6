/*
 * Carries one user's login data: channel, uid, token and gameId are set by the constructor, and a
 * channel user name stays null until setUserName is called. toJsonString turns the four
 * constructor fields into a JSON string.
 */
package com.ck.sdk;

import org.json.JSONObject;

/**
 * 登陆数据
 */
public class LoginResult{
	private String channel;// 渠道
	private String uid;// 用户id
	private String token;// 用户token
	private String gameId;// 游戏id
	private String userName;//渠道用户名称

	/**
	 * @param uid
	 *            用户id
	 * @param channel
	 *            用户渠道
	 * @param token
	 *            用户token
	 * @param gameId
	 *            游戏id
	 */
	public LoginResult(String uid, String channel, String token, String gameId) {
		super();
		this.uid = uid;
		this.token = token;
		this.channel = channel;
		this.gameId = gameId;
	}

	public String getChannel() {
		return channel;
	}

	public String getGameId() {
		return gameId;
	}

	public String getToken() {
		return token;
	}

	public String getUid() {
		return uid;
	}
	
	public String getUserName() {
		return userName;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	/**
	 * 转化为json字符串
	 * 
	 * @return
	 */
	public String toJsonString() {
		String jsonString = "";
		try {
			JSONObject obj = new JSONObject();
			// JSONObject.put drops the key when the value is null, so absent fields are left out,
			// and userName is never written.
			obj.put("channel", this.channel);
			obj.put("uid", this.uid);
			obj.put("token", this.token);
			obj.put("gameId", this.gameId);

			jsonString = obj.toString();
		} catch (Exception e) {
			// On failure the trace is printed and the method returns an empty string instead of
			// throwing.
			e.printStackTrace();
		}

		return jsonString;
	}

}
