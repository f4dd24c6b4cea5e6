/*
 * Shows a new MsgBoxListPage in the tab container when the observer starts, and on pause marks the
 * open-msgbox action handled before the base pause logic runs.
 */
package com.elmetia.msgbox;

import com.elmetia.core.AppContext;
import com.elmetia.core.panel.LifecycleObserver;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.widget.TabPager;

/**
 * 将MsgBoxListPage放到Tab中
 */
public class MsgBoxListLauncher extends LifecycleObserver {

	public MsgBoxListLauncher(TabPager contentContainer) {
		super(contentContainer);
	}
	
	@Override
	protected void onStart() {
		showView(new MsgBoxListPage(AppContext.getContext(), null), null, null);
	}
	
	@Override
	public void onPause() {
		PanelManager.markActionHandled("action-open-msgbox");
		super.onPause();
	}
}
