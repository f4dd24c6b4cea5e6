/*
 * Holds a user profile from a social network; the constructor sets all seven fields and the
 * getters only return them. KTSNSAccount.toSNSUser builds one with only the network and id,
 * leaving nickname, avatars and city null and gender 0, so callers must expect nulls.
 */
package com.lanvotec.plugin.sns;

/**
 * A user as a social network describes them. gender: 0 unknown, 1 male, 2 female.
 */
public class KTSNSUser {

	private final String snsType;
	private final String userId;
	private final String nickname;
	private final String avatarUrl;
	private final String largeAvatarUrl;
	private final String city;
	/**
	 * The value is not checked against the 0 to 2 range; any int passed in is kept.
	 */
	private final int gender;

	public KTSNSUser(String snsType, String userId, String nickname, String avatarUrl, String largeAvatarUrl,
			String city, int gender) {
		this.snsType = snsType;
		this.userId = userId;
		this.nickname = nickname;
		this.avatarUrl = avatarUrl;
		this.largeAvatarUrl = largeAvatarUrl;
		this.city = city;
		this.gender = gender;
	}

	public String getSnsType() {
		return snsType;
	}

	public String getUserId() {
		return userId;
	}

	public String getNickname() {
		return nickname;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getLargeAvatarUrl() {
		return largeAvatarUrl;
	}

	public String getCity() {
		return city;
	}

	public int getGender() {
		return gender;
	}
}
