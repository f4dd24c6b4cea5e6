package com.elmetia.friends.list;

import android.content.Context;
import android.content.Intent;

import com.elmetia.login.LoginManager;
import com.elmetia.profile.ProfileListPage;

import java.util.HashMap;

/**
 * The login user's friends: the profile pages' user list, for the login user. needsRefresh, set
 * when the user logs out, makes the page load the list again when it comes back into view.
 */
public class FriendListPage extends ProfileListPage {
	public static boolean needsRefresh;

	public FriendListPage(Context context, Intent intent) {
		// The given intent is dropped; the page always shows the login user's own profile list.
		super(context, new Intent().putExtra("is_myprofile", true), loginUserParams());
		// A new page loads its list on its own, so a pending refresh is cleared.
		needsRefresh = false;
	}

	private static HashMap<String, Object> loginUserParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("model", LoginManager.getLoginUser());
		return params;
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		if (needsRefresh) {
			// Cleared before the reload, so one logout causes one reload.
			needsRefresh = false;
			reloadPage();
		}
	}
}
