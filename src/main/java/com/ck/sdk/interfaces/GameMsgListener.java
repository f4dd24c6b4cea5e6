package com.ck.sdk.interfaces;

import com.ck.sdk.bean.GameMsg;

/**
 * Gives the player's resources to the SDK's events (CKUser.setGameMsg).
 */
public interface GameMsgListener {

	/**
	 * GameMsg has no setters, so the returned values are final for that event.
	 */
	public GameMsg returnGameMsgToCk();
}
