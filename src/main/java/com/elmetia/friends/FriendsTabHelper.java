package com.elmetia.friends;

import android.content.Context;
import android.content.Intent;

import com.elmetia.core.AppContext;
import com.elmetia.login.LoginManager;
import com.elmetia.widget.BasePage;
import com.elmetia.widget.TabPager;

/**
 * Picks the friend tab's page: the friends' topics for a logged-in user, otherwise the login
 * prompt.
 */
public class FriendsTabHelper {
	private final TabPager pager;

	private FriendsTabHelper(TabPager pager) {
		this.pager = pager;
	}

	/**
	 * The helper of the pager the friend tab shows its pages in.
	 */
	public static FriendsTabHelper from(TabPager pager) {
		return new FriendsTabHelper(pager);
	}

	/**
	 * Decides by the login state at call time, so refresh shows the right page after a login or
	 * logout.
	 */
	public static BasePage createPage(Context context) {
		if (LoginManager.isLoggedIn()) {
			return new TopicListFragment(context, null, null);
		}
		return new LoginResultFragment(context, new Intent());
	}

	/**
	 * Shows the page for the current login state in place of the pager's pages.
	 */
	public void refresh() {
		Context context = AppContext.getContext();
		pager.showView(context, createPage(context), null, null);
	}
}
