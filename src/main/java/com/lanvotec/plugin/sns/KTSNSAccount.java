package com.lanvotec.plugin.sns;

/**
 * The account a social network signed in: which network and the user's id there.
 */
public class KTSNSAccount {

	private final String snsType;
	private final String userId;

	public KTSNSAccount(String snsType, String userId) {
		this.snsType = snsType;
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	/** The account's user, known by network and id only. */
	public KTSNSUser toSNSUser() {
		// Nickname, avatars and city stay null and gender 0, which KTSNSUser reads as unknown.
		return new KTSNSUser(snsType, userId, null, null, null, null, 0);
	}
}
