package com.elmetia.friend.panel;

import com.elmetia.core.AppContext;
import com.elmetia.core.panel.LifecycleObserver;
import com.elmetia.friends.FriendsTabHelper;
import com.elmetia.widget.TabPager;

/**
 * The friend tab (1002): it shows the page FriendsTabHelper picks for the login state.
 */
public class FriendTab extends LifecycleObserver {

	public FriendTab(TabPager pager) {
		super(pager);
	}

	@Override
	protected void onStart() {
		showView(FriendsTabHelper.createPage(AppContext.getContext()), null, null);
	}
}
