/*
 * Runs the friend tab. Each start shows the page FriendsTabHelper picks for the login state. From
 * construction on, it listens for the SNS invite notification, asks that SNS for the player's
 * friends, and opens them in the tab widget. A failed request shows the error's description as a
 * toast.
 */
package com.elmetia.friend.panel;

import android.content.Context;
import android.content.Intent;

import com.elmetia.core.AppContext;
import com.elmetia.core.panel.LifecycleObserver;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.friends.FriendsTabHelper;
import com.elmetia.friends.SnsFriendsFragment;
import com.elmetia.tools.Toaster;
import com.elmetia.widget.TabPager;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.plugin.sns.KTSNSUser;

import java.util.ArrayList;

/**
 * The friend tab (1002): it shows the page FriendsTabHelper picks for the login state. An SNS
 * picked to invite friends ("kt.friend.snsinv") opens the page of the player's friends there.
 */
public class FriendTab extends LifecycleObserver {

	public FriendTab(TabPager pager) {
		super(pager);
		// Registered once per tab object, at construction, so events arrive before the tab is
		// first shown.
		NotificationCenter.addObserver(this, "kt.friend.snsinv");
	}

	@Override
	protected void onStart() {
		// A new page is built on every start, so a change in login state shows up when the tab
		// comes back.
		showView(FriendsTabHelper.createPage(AppContext.getContext()), null, null);
	}

	@Override
	protected void handleEvent(Notification notification) {
		// The notification's obj carries the SNS name.
		final String sns = (String) notification.obj;
		KTSNS.requestFriends(AppContext.getContext(), sns, new KTPluginExecutor.Callback() {

			@Override
			@SuppressWarnings("unchecked")
			public void onExecutionSuccess(Object friends) {
				Context context = AppContext.getContext();
				// The context is read again when the reply arrives; the friend list is passed on
				// as the ArrayList the plugin returns, with the SNS name under "sns-type".
				PanelManager.getTabWidget().open(context, new SnsFriendsFragment(context,
						new Intent().putExtra("sns-type", sns), (ArrayList<KTSNSUser>) friends), null, null);
			}

			@Override
			public void onExecutionFailure(KTPluginError error) {
				Toaster.show(error.description);
			}
		});
	}
}
