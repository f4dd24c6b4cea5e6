/*
 * Checks that NotificationCenter delivers each posted notification only to observers registered
 * under its name. It also checks that removeObserver stops one name and that unregisterObserver
 * stops the names still registered.
 */
package com.lanvotec.notify;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

	private final ArrayList<String> heard = new ArrayList<String>();

	private final Observer observer = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			Notification n = (Notification) data;
			heard.add(n.name + ":" + n.obj);
		}
	};

	@Test
	public void deliversByNameUntilRemoved() {
		NotificationCenter.addObserver(observer, "kt.login");
		NotificationCenter.addObserver(observer, "kt.scrollup");
		Notification login = new Notification("kt.login");
		login.obj = "user";
		NotificationCenter.postNotification(login);
		NotificationCenter.postNotification("kt.logout");
		NotificationCenter.postNotification("kt.scrollup");

		NotificationCenter.removeObserver(observer, "kt.login");
		NotificationCenter.postNotification("kt.login");
		NotificationCenter.postNotification("kt.scrollup");

		NotificationCenter.unregisterObserver(observer);
		NotificationCenter.postNotification("kt.scrollup");

		// Trace: login with obj "user" and the first scrollup are heard, while logout has no
		// observer. After the removal only the second scrollup is heard, and after unregistering
		// nothing is. Notifications posted by name carry obj null.
		assertEquals("[kt.login:user, kt.scrollup:null, kt.scrollup:null]", heard.toString());
	}
}
