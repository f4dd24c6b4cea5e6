/*
 * Base of the SDK's Robolectric tests: each test gets a fresh CkServer, whose address the SDK
 * takes as CK_SERVER_URL, and a reset of state that outlives a test. startGame then builds
 * AppActivity and blocks in await, which polls a condition while running the main looper, until
 * the start-up traffic with the server is done.
 */
package com.ck.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.andgame.billing.BillingService;
import com.ck.sdk.database.CkEventDaoDbImpl;
import com.ck.sdk.utils.files.SPUtil;
import com.ck.server.CkServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the game as the app does, against the CK server stand-in, for the SDK's job tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameStart {
	protected CkServer server;
	protected AppActivity game;

	@Before
	public void startServer() throws Exception {
		// Cleared first, so one test's Lua calls, paid flag and stored events don't reach the
		// next.
		AppActivity.luaCalls.clear();
		BillingService.setPaid(false);
		CkEventDaoDbImpl.getInstance(RuntimeEnvironment.getApplication()).delAllCkEvent();
		server = new CkServer();
		// Must be set before the game is built, which happens in each test.
		CKSDK.getInstance().getSDKParams().put("CK_SERVER_URL", server.start());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Starts the game, then waits for the remote config, the pay ways and the upload of the init event.
	 */
	protected void startGame() throws Exception {
		game = Robolectric.buildActivity(AppActivity.class).setup().get();
		// An empty local event table next to received events means the init event was uploaded and
		// then deleted.
		await(() -> SPUtil.getString(game, "cfgparam", null) != null && SPUtil.getString(game, SPUtil.JSONSDKRESULT, null) != null
				&& !server.getEvents().isEmpty() && events().length() == 0);
	}

	protected static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			// The condition is checked before the deadline, so one that is already true passes at
			// once; otherwise the test fails after 10 seconds.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			// Runs whatever background work has posted to the main looper since the last round.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected JSONArray events() {
		return CkEventDaoDbImpl.getInstance(game).findAllEvents();
	}

	protected static List<Integer> types(JSONArray events) throws JSONException {
		List<Integer> types = new ArrayList<>();
		for (int i = 0; i < events.length(); i++) {
			types.add(events.getJSONObject(i).getInt("type"));
		}
		return types;
	}

	protected List<Intent> adBroadcasts() {
		List<Intent> sent = new ArrayList<>();
		for (Intent intent : shadowOf(game.getApplication()).getBroadcastIntents()) {
			// Keeps only the banner ad broadcasts.
			if ("com.ck.sdk.ad.banner.action".equals(intent.getAction())) {
				sent.add(intent);
			}
		}
		return sent;
	}

	/**
	 * The ad float view the ad plugin puts over the game.
	 */
	protected View floatView() {
		return ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(1);
	}

	protected static PayParams payParams(String productId, int price) {
		PayParams params = new PayParams();
		params.setProductId(productId);
		params.setProductName("coins");
		params.setPrice(price);
		return params;
	}
}
