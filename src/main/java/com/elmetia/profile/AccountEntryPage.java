/*
 * Decides what the account tab shows: the user's own profile when logged in, otherwise a login
 * page without a close button. The constructor subscribes to logout and to login-or-register
 * completion, and update() calls start() again on either, so the tab switches between the two
 * views.
 */
package com.elmetia.profile;

import android.content.Intent;

import com.elmetia.core.AppContext;
import com.elmetia.core.panel.LifecycleObserver;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.widget.TabPager;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class AccountEntryPage extends LifecycleObserver implements Observer {

	public AccountEntryPage(TabPager pager) {
		super(pager);
		NotificationCenter.addObserver(this, "kt.logout");
		NotificationCenter.addObserver(this, "kt.loginregister.finish");
	}

	@Override
	protected void onStart() {
		if (LoginManager.isLoggedIn()) {
			Intent intent = new Intent();
			intent.putExtra("is_myprofile", true);
			HashMap<String, Object> data = new HashMap<String, Object>();
			// The profile page gets the current login user under "model", and the intent flags it
			// as the user's own profile.
			data.put("model", LoginManager.getLoginUser());
			showView(new UserProfilePage(AppContext.getContext(), intent, data), null, null);
		} else {
			LoginSettings settings = new LoginSettings();
			settings.showCloseButton = false;
			settings.observer = this;
			showView(PageUtils.createPage(settings), null, null);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data != null && data instanceof Notification) {
			final Notification notification = (Notification) data;
			if (notification.matchesName("kt.loginregister.finish") || notification.matchesName("kt.logout")) {
				start();
			}
		}
	}

}
