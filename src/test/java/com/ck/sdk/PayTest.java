/*
 * Drives the pay path after GameStart's startGame. Pay requests go through the game's iap
 * listener, and BillingService.setPaid decides whether later requests succeed. Idling the main
 * looper delivers results to AppActivity.luaCalls and the stored events. The shop-list tests check
 * CKPay's pay list against the day's paid total that SPUtil keeps under totalMoney. The props test
 * posts an order to a local HttpServer and checks its JSON body and MD5 sign.
 */
package com.ck.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.andgame.billing.BillingService;
import com.ck.sdk.plugin.CKPay;
import com.ck.sdk.utils.GamePropsSendUtil;
import com.ck.sdk.utils.TimeUtils;
import com.ck.sdk.utils.files.SPUtil;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Pay, the shop list and the props callback.
 */
public class PayTest extends GameStart {

	@Test
	public void payResultReachesTheGameAndItsEventsAreStored() throws Exception {
		startGame();
		// Sent before setPaid(true), so this request is expected to fail and gives the first Lua
		// call, payFailed.
		game.iapListener.StartIap(game, payParams("7", 600));
		BillingService.setPaid(true);
		game.iapListener.StartIap(game, payParams("8", 600));
		// Runs the queued main-looper work before checking what reached the game.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("payFailed", "paySucceed 8"), AppActivity.luaCalls);
		JSONArray events = events();
		// Index 1 is the failed result's event and index 3 the successful one's, as the next
		// asserts read their fields.
		assertEquals(Arrays.asList(3, 5, 3, 4), types(events));
		assertEquals("104", events.getJSONObject(1).getString("pay_sdk"));
		assertEquals("-1", events.getJSONObject(1).getString("pay_err_code"));
		assertEquals(8, events.getJSONObject(3).getLong("pay_code"));
		// The stat line joins the pay code and the price, here 8 and 600.
		assertTrue(ShadowLog.getLogsForTag("stat").stream().anyMatch(log -> log.msg.equals("paySucess 8 600")));
	}

	@Test
	public void shopListDropsCarrierPayOnceTodaysPaidTotalReachesTheServersLimit() throws Exception {
		startGame();
		// The server's pay ways allow 3400 of carrier pay a day.
		BillingService.setPaid(true);
		// 1800 paid stays under the 3400 limit, so the first pay way, id 1, is still listed.
		game.iapListener.StartIap(game, payParams("7", 1800));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, CKPay.getInstance().getPayList().get(0).getId());
		// 1800 + 1600 = 3400 reaches the limit, so the list empties.
		game.iapListener.StartIap(game, payParams("8", 1600));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(CKPay.getInstance().getPayList().isEmpty());
		// The next day: today's paid total was recorded yesterday.
		SPUtil.setString(game, "totalMoney", "3400_" + (TimeUtils.getZeroTime() - 86400000L));
		assertEquals(1, CKPay.getInstance().getPayList().get(0).getId());
	}

	@Test
	public void noCarrierPayWhenTheServerAllowsNone() throws Exception {
		// Set before startGame, so the game starts with these server pay ways.
		server.setPayWay(0, 3400);
		startGame();
		assertTrue(CKPay.getInstance().getPayList().isEmpty());
	}

	@Test
	public void propsCallbackPostsTheSignedOrder() throws Exception {
		startGame();
		List<String> posted = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port; the URL below reads it back from getAddress.
		HttpServer gameServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gameServer.createContext("/props", exchange -> {
			posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends the 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		gameServer.start();
		PayParams params = payParams("7", 600);
		params.setOrderID("CK1");
		params.setExtension("x");
		GamePropsSendUtil.sendGameProps(game, params, "10000", "secret", "http://127.0.0.1:" + gameServer.getAddress().getPort() + "/props");
		// Polls until the handler has recorded a posted body.
		await(() -> !posted.isEmpty());
		gameServer.stop(0);
		JSONObject order = new JSONObject(posted.get(0));
		assertEquals(600, order.getInt("prices"));
		assertEquals("x", order.getString("attach"));
		// The expected sign is the lowercase hex MD5 of "10000", two "1"s, the order id, the pay
		// code "7" and "secret" joined in this order; %032x keeps leading zeros.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(("10000" + "1" + "1" + "CK1" + "7" + "secret").getBytes(StandardCharsets.UTF_8));
		assertEquals(String.format("%032x", new BigInteger(1, md5)), order.getString("sign"));
	}
}
