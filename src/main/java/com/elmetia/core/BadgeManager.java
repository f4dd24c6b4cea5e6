package com.elmetia.core;

import com.elmetia.login.LoginSettings;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;

/**
 * The "new" badges of the panel, one bit each (1 home, 2 profile, 4 friend, 256 chat, others for
 * the pages and notices). A change is posted as "kt.newmsgstatus.changed" with the bit in arg1.
 */
public class BadgeManager {
	private static int badges;

	public static void setBadge(int bit, boolean visible) {
		int old = badges;
		// bit may hold several bits, and all of them are set or cleared together.
		badges = visible ? badges | bit : badges & ~bit;
		// The notice is posted only on a real change, so repeating a call posts nothing.
		if (old != badges) {
			Notification notification = new Notification("kt.newmsgstatus.changed");
			// arg1 is the mask as given, even if some of its bits were already in that state.
			notification.arg1 = bit;
			NotificationCenter.postNotification(notification);
		}
	}

	public static boolean isBadgeVisible(int bit) {
		return (badges & bit) != 0;
	}

	/** The login settings a page passes when the badge of the bit asks for a login. */
	public static LoginSettings getRefreshCallback(int bit) {
		return new LoginSettings();
	}
}
