package com.ck.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ck.sdk.bean.CkEventBean;
import com.ck.sdk.database.CkEventDaoDbImpl;
import com.ck.sdk.database.CkEventTool;
import com.ck.sdk.utils.files.SPUtil;

import java.time.Duration;
import java.util.Arrays;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The upload of the stored events to the CK server.
 */
public class EventUploadTest extends GameStart {

	@Test
	public void eventsAreSentThenDeletedOldOnesPurgedAndTheServersIntervalKept() throws Exception {
		// Stored before the game starts, with occur_time 1. The server must then receive only the
		// init event (type 1), so this one has to be dropped, not sent.
		CkEventBean old = new CkEventBean();
		old.sid = "old";
		old.occur_time = 1;
		old.event_data = "{\"type\":2,\"sid\":\"old\"}";
		CkEventDaoDbImpl.getInstance(RuntimeEnvironment.getApplication()).addCkEvent(old);
		// The server's reply carries this interval; the SDK keeps it under "event_interval",
		// checked below.
		server.setEventInterval(2);
		startGame();
		assertEquals(Arrays.asList(1), types(new JSONArray(server.getEvents())));
		assertEquals(2, SPUtil.getInt(game, "event_interval", 0));
		// The next upload comes after the SDK's 5 minutes, the one after it after the server's 2.
		CkEventTool.setExit(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		await(() -> server.getEvents().size() == 2 && events().length() == 0);
		CkEventTool.setExit(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		await(() -> server.getEvents().size() == 3);
	}

	@Test
	public void aFailedUploadKeepsTheEventsForTheNext() throws Exception {
		String url = CKSDK.getInstance().getSdkSwichUrl();
		// A path the server doesn't have: it answers 404.
		CKSDK.getInstance().getSDKParams().put("CK_SERVER_URL", url + "/down");
		// Built directly, not through startGame: startGame waits for the server to hold an event,
		// which the 404 answer never gives.
		game = Robolectric.buildActivity(AppActivity.class).setup().get();
		// Lets the failed upload of the init event end (a few ms on this machine).
		Thread.sleep(500);
		// Put back before the 5 minutes pass, so the next upload goes to the working server and
		// still carries the init event the failed upload kept.
		CKSDK.getInstance().getSDKParams().put("CK_SERVER_URL", url);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		await(() -> types(new JSONArray(server.getEvents())).contains(1));
	}
}
