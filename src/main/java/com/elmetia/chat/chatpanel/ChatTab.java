package com.elmetia.chat.chatpanel;

import android.content.Context;

import com.elmetia.core.AppContext;
import com.elmetia.core.panel.LifecycleObserver;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.widget.TabPager;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;

/**
 * The chat tab (1005): the conversations of a logged-in user, otherwise the login page. It starts
 * again when the user logs in or out.
 */
public class ChatTab extends LifecycleObserver {

	public ChatTab(TabPager pager) {
		super(pager);
		// Either event restarts the tab, swapping between the session list and the login page.
		NotificationCenter.addObserver(this, "kt.logout");
		NotificationCenter.addObserver(this, "kt.loginregister.finish");
	}

	@Override
	protected void onStart() {
		Context context = AppContext.getContext();
		if (LoginManager.isLoggedIn()) {
			showView(new SessionListPage(context), null, null);
		} else {
			LoginSettings settings = new LoginSettings();
			// No close button: while logged out, the login page is all this tab shows.
			settings.showCloseButton = false;
			settings.observer = this;
			showView(PageUtils.createPage(settings), null, null);
		}
	}

	@Override
	protected void handleEvent(Notification notification) {
		// Every observed notification is a login change, so each reruns onStart's choice.
		start();
	}
}
