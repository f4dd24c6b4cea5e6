package com.elmetia.friend;

import com.elmetia.core.BadgeManager;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;

import java.util.Observable;
import java.util.Observer;

/**
 * Carries the friend requests page's state to the friend tab's badge (4) when the panel closes:
 * while active it hears "kt.friend.requests.clear", which that page posts as it closes (arg1 1:
 * no request left, 0: requests still wait), and shows the badge while requests wait. MainPanel
 * makes it active before its pages close and releases it after.
 */
public class MessageService {

	/**
	 * One static observer, so setActive(false) removes the same one that setActive(true) added.
	 */
	private static final Observer observer = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			// arg1 0 means requests still wait, so badge 4 is shown; 1 clears it.
			BadgeManager.setBadge(4, ((Notification) data).arg1 == 0);
		}
	};

	public static void setActive(boolean active) {
		if (active) {
			NotificationCenter.addObserver(observer, "kt.friend.requests.clear");
		} else {
			NotificationCenter.unregisterObserver(observer);
		}
	}

	public static void release() {
		setActive(false);
	}
}
