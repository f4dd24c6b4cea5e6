package com.elmetia.social;

import com.elmetia.community.FriendModel;
import com.elmetia.login.LoginManager;
import com.jallano.cdws.CommunityStart;

import org.junit.Before;

/** The community's start, with a user registered and logged in through the SDK's own login calls. */
public abstract class SocialStart extends CommunityStart {

	@Before
	public void loggedOut() {
		// Each test starts with no logged-in user. The cast picks the FriendModel overload.
		LoginManager.setLoginUser((FriendModel) null);
	}

	/** Registers a user and leaves it logged in; returns it. */
	protected FriendModel register(String name) throws Exception {
		// All users share "secret1", which login() relies on.
		LoginManager.registerByUsername(name, "secret1", null);
		// Matching the username keeps a user still logged in from a previous step from ending the
		// wait.
		await(() -> LoginManager.isLoggedIn() && name.equals(LoginManager.getLoginUser().username));
		return LoginManager.getLoginUser();
	}

	protected void login(String name) throws Exception {
		LoginManager.loginByUsername(name, "secret1", null);
		await(() -> LoginManager.isLoggedIn() && name.equals(LoginManager.getLoginUser().username));
	}
}
