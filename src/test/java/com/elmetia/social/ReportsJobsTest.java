/*
 * Checks two reports that leave the SDK. Interstitial query, show and click calls must be answered
 * by the server. A tab switch in the panel must show up as a logEvent line under the um4kt log
 * tag.
 */
package com.elmetia.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elmetia.core.panel.PanelManager;
import com.elmetia.interstial.api.InterstitialApi;
import com.elmetia.open.KTError;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Reports that leave the community SDK: interstitials to the server, events to the analytics plugin. */
public class ReportsJobsTest extends SocialStart {

	/**
	 * Results written from the API callbacks and polled by await. Slot 1 keeps the failing query's
	 * error. Slot 0 takes each later reply and is cleared before the next call, so each await
	 * waits for the new answer.
	 */
	private final Object[] reply = new Object[2];

	@Test
	public void interstitialQueryShowAndClickReachTheServer() throws Exception {
		startGame();
		InterstitialApi.queryInterstitial("nowhere", (rq, ok, result, error) -> reply[1] = error);
		await(() -> reply[1] != null);
		// An unknown placement comes back as an error with code 404.
		assertEquals(404, ((KTError) reply[1]).code);

		InterstitialApi.queryInterstitial("start", (rq, ok, result, error) -> reply[0] = ok ? result : error);
		await(() -> reply[0] != null);
		reply[0] = null;
		InterstitialApi.showInterstitial("1", "start", (rq, ok, result, error) -> reply[0] = result);
		await(() -> reply[0] != null);
		reply[0] = null;
		InterstitialApi.clickInterstitial("1", "start", (rq, ok, result, error) -> reply[0] = result);
		await(() -> reply[0] != null);
		JSONObject ad = new JSONObject(reply[0].toString());
		// After one show and one click of interstitial 1, the server's counters read 1 each,
		// giving "1 1".
		assertEquals("1 1", ad.optInt("shows") + " " + ad.optInt("clicks"));
	}

	@Test
	public void panelEventsReachTheAnalyticsPlugin() throws Exception {
		startGame();
		openPanel();
		PanelManager.selectTab(1002);
		idle();
		boolean logged = false;
		// The flag is OR-ed over every line, so any single line carrying both the event id and the
		// app key is enough.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("um4kt")) {
			logged |= item.msg.startsWith("logEvent") && item.msg.contains("eventId=elmetia_community_switchingtab_friend")
					&& item.msg.contains("appKey=community-key");
		}
		assertTrue(logged);
	}
}
