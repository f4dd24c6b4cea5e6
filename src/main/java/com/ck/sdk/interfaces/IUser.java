/*
 * Calls the SDK makes on a user plugin; login comes plain or with custom data, and isSupportLogout
 * tells whether logout applies.
 */
package com.ck.sdk.interfaces;

import com.ck.sdk.bean.UserExtraData;

/**
 * User plugin (plugin type 1).
 */
public interface IUser {

	public void asyncAction(String msg, int type);

	public void exit(ExitIAPListener listener);

	public boolean isMusicEnabled();

	public boolean isSupportLogout();

	public void login();

	public void login(String customData);

	public void logout();

	public void moreGame();

	public void submitExtraData(UserExtraData extraData);
}
