/*
 * Starts the app the way a device would and checks how it wires up the SDK. The Application is the
 * one the SDK holds, the splash hands over to the game, and the game becomes the SDK's context and
 * records a start-up event. A payment's result then reaches the game's Lua call log. The second
 * test pays with billing answering paid and checks the cached total.
 */
package com.jallano.cdws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.andgame.billing.BillingService;
import com.ck.sdk.CKSDK;
import com.ck.sdk.PayParams;
import com.ck.sdk.SplashActivity;
import com.ck.sdk.aa.floatview.receiver.MyBroadcastReceiver;
import com.ck.sdk.database.CkEventDaoDbImpl;
import com.ck.sdk.utils.files.CacheDataUtil;

import java.time.Duration;
import java.util.Arrays;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.CmgameApplication;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Every test shares these static stores, so the Lua call log, the billing answer and the SDK's
	 * event table are reset before each test.
	 */
	@Before
	public void reset() {
		AppActivity.luaCalls.clear();
		BillingService.setPaid(false);
		CkEventDaoDbImpl.getInstance(RuntimeEnvironment.getApplication()).delAllCkEvent();
	}

	@Test
	public void applicationThenSplashThenGameWithTheSdkAndItsPlugins() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof CmgameApplication);
		assertSame(app, CKSDK.getInstance().getApplication());
		assertEquals("http://localhost:8090", CKSDK.getInstance().getSdkSwichUrl());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Idling 1900 ms and then another 100 ms brackets the splash delay: nothing has started
		// before 2 s, and the game has started by 2 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		AppActivity game = Robolectric.buildActivity(AppActivity.class, next).setup().get();
		assertSame(game, CKSDK.getInstance().getContext());
		// The ad plugin (AAASDK) listens to the ad plugin APK.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.example.TestPlugin.r1")).get(0) instanceof MyBroadcastReceiver);
		// The event table was emptied in reset, so the first event read here comes from this
		// start-up and must be of type 1.
		JSONArray events = CkEventDaoDbImpl.getInstance(game).findEventsByCount(10);
		assertEquals(1, events.getJSONObject(0).getInt("type"));
		// The game has the init result, so it pays through the pay plugin; the billing answers unpaid.
		game.iapListener.StartIap(game, payParams());
		// The payment result is delivered through the main looper, so it reaches luaCalls only
		// after this idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("payFailed"), AppActivity.luaCalls);
	}

	@Test
	public void paidPaymentReachesTheGameAndIsCounted() {
		AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
		BillingService.setPaid(true);
		game.iapListener.StartIap(game, payParams());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("paySucceed 7"), AppActivity.luaCalls);
		// The total equals this one price because each Robolectric test starts with fresh app
		// storage.
		assertEquals(600, CacheDataUtil.getUserTotalMoney(game));
	}

	/**
	 * Builds the one product both tests pay for: id "7", name "coins", price 600. The id shows up
	 * in the success call as "paySucceed 7".
	 */
	private static PayParams payParams() {
		PayParams params = new PayParams();
		params.setProductId("7");
		params.setProductName("coins");
		params.setPrice(600);
		return params;
	}
}
