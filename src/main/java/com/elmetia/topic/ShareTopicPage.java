package com.elmetia.topic;

import com.elmetia.core.AppContext;
import com.elmetia.core.panel.LifecycleObserver;
import com.elmetia.widget.TabPager;

/**
 * Shows the topic list and drops any pending share requests when paused.
 */
public class ShareTopicPage extends LifecycleObserver {

	public ShareTopicPage(TabPager tabPager) {
		super(tabPager);
	}

	@Override
	protected void onStart() {
		showView(
				new TopicListController(AppContext.getContext(), null, null),
				null, null);
	}

	@Override
	public void onPause() {
		// Marks both share actions handled before pausing, so they are no longer reported as
		// pending when the page comes back.
		TopicActions.clearPendingShares();
		super.onPause();
	}
}
