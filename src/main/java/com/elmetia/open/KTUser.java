/*
 * Carries the user data the SDK fills in through its setters; of these fields, only the nickname
 * can be read back here.
 */
package com.elmetia.open;

/**
 * The user as the SDK hands it to the game.
 */
public class KTUser {

	/**
	 * The setters store each value as given, with no checks. score is kept as text, and rank as a
	 * long.
	 */
	private String userId, gameUserId, nickname, headerUrl, city, score;
	private int gender;
	private long rank;
	private boolean needPresentNickname;

	public String getNickname() {
		return nickname;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setGameUserId(String gameUserId) {
		this.gameUserId = gameUserId;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setHeaderUrl(String headerUrl) {
		this.headerUrl = headerUrl;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setRank(long rank) {
		this.rank = rank;
	}

	public void setNeedPresentNickname(boolean needPresentNickname) {
		this.needPresentNickname = needPresentNickname;
	}
}
