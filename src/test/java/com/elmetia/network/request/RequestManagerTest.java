/*
 * Tests the request layer under Robolectric against a local CommunityServer. Before each test an
 * activity gives AppContext its context, the server starts and its URL becomes
 * ServerConfig.baseUrl, and an observer records every "kt.token.expired" notification. Answer
 * records what a listener heard and polls, idling the main looper, until it has been called. One
 * test follows a registered user through token-carrying calls, a wrong password and a token ended
 * by a second login. The other turns the portal off through CategoryRegistry and checks which
 * calls are still answered; after each test the observer is removed, the portal is set back on and
 * the server stopped.
 */
package com.elmetia.network.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.elmetia.account.api.AccountApi;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.core.AppContext;
import com.elmetia.core.ServerConfig;
import com.elmetia.core.message.MessageApi;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.server.CommunityServer;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.NotificationCenter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/** The request layer's rules, against the community server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

	private CommunityServer server;
	/**
	 * Holds the data of each token-expiry notification, in order; JUnit builds a new instance per
	 * test, so each test starts with it empty.
	 */
	private final ArrayList<Object> expired = new ArrayList<Object>();
	private final Observer observer = new Observer() {
		@Override
		public void update(Observable o, Object data) {
			expired.add(data);
		}
	};

	/** What a listener heard: success, result (or the user), error. */
	static class Answer implements KTNetRequestListener, KTAccountManager.KTLoginListener {
		/**
		 * Null until a callback runs; afterwards it holds success, then result or user, then
		 * error.
		 */
		Object[] heard;

		@Override
		public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
			heard = new Object[] { success, result, error };
		}

		@Override
		public void onLoginResult(boolean success, KTUser user, KTError error) {
			heard = new Object[] { success, user, error };
		}

		Answer await() throws InterruptedException {
			// Polls up to 500 times, 10 ms apart, about 5 seconds in all; idling the main looper
			// runs callbacks posted to it, which would not otherwise run under Robolectric's
			// looper.
			for (int i = 0; i < 500 && heard == null; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Fails the test here instead of returning an answer whose heard is still null.
			assertTrue("listener not called", heard != null);
			return this;
		}
	}

	@Before
	public void start() throws Exception {
		// setup() takes the activity through create, start and resume, so its context is usable
		// for AppContext.
		AppContext.init(Robolectric.buildActivity(Activity.class).setup().get());
		server = new CommunityServer();
		// start returns the server's base URL; every API call made after this goes to the local
		// server.
		ServerConfig.baseUrl = server.start();
		NotificationCenter.addObserver(observer, "kt.token.expired");
	}

	@After
	public void stop() {
		NotificationCenter.unregisterObserver(observer);
		// CategoryRegistry is reached statically, so its setting outlives a test; parsing "on"
		// undoes the switch-off in portalSwitchedOffRefusesAllButBaseInfo before the next test.
		CategoryRegistry.parse("{\"enabled\": \"on\"}");
		server.stop();
	}

	@Test
	public void tokenGoesWithCallsThatAskAndFailuresReachListenerAsKTError() throws Exception {
		Answer answer = new Answer();
		// Registration logs alice in and gives the token that the following calls carry.
		LoginManager.registerByUsername("alice", "secret1", answer);
		assertEquals(true, answer.await().heard[0]);

		// A call built with true carries the login token: the server accepts it.
		answer = new Answer();
		MessageApi.emptyMessageBox(answer);
		assertEquals(true, answer.await().heard[0]);
		assertTrue(answer.heard[1] instanceof JSONObject);

		// The server's error body reaches the listener as a KTError; no token expiry for a 400.
		answer = new Answer();
		AccountApi.loginByNickname("alice", "wrong", answer);
		KTError error = (KTError) answer.await().heard[2];
		// The code and description come from the server's error body, surfaced through KTError.
		assertEquals(150202, error.code);
		assertEquals("wrong password", error.description);
		// No expiry notification has been posted for this failed login.
		assertTrue(expired.isEmpty());

		// A login elsewhere ends this token: 401, then "kt.token.expired".
		answer = new Answer();
		AccountApi.loginByNickname("alice", "secret1", answer);
		answer.await();
		answer = new Answer();
		MessageApi.emptyMessageBox(answer);
		error = (KTError) answer.await().heard[2];
		// The call with the ended token fails with this code and posts exactly one expiry
		// notification.
		assertEquals(150101, error.code);
		assertEquals(1, expired.size());
	}

	@Test
	public void portalSwitchedOffRefusesAllButBaseInfo() throws Exception {
		// Parsing a config with enabled set to "off" switches the portal off on the client.
		CategoryRegistry.parse("{\"enabled\": \"off\"}");
		Answer answer = new Answer();
		MessageApi.getMessageList(0, 15, answer);
		assertFalse((Boolean) answer.await().heard[0]);
		// The refused call still reaches its listener, with success false and the layer's
		// PORTAL_DISABLED code.
		assertEquals(RequestManager.PORTAL_DISABLED, ((KTError) answer.heard[2]).code);

		answer = new Answer();
		MessageApi.getBaseInfo(answer);
		// Base info is still fetched, and its body reports "on" from the server although the
		// client switched the portal off.
		assertEquals("on", ((JSONObject) answer.await().heard[1]).optString("enabled"));
	}
}
