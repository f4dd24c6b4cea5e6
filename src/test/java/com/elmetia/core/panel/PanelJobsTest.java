/*
 * Robolectric tests of the community panel, built on the shared CommunityJobs base: each test
 * starts the game, or builds an AppActivity directly, opens the panel and checks its tab bar, its
 * top page, and how it closes. The tab checks read the tab bar's child ids in order, so the
 * expected strings follow whatever the flags say at that moment. Flags and NotificationCenter are
 * used through static members, so a test that changes a flag or adds an observer can leave it for
 * later tests unless it sets it back.
 */
package com.elmetia.core.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import com.elmetia.CommunityJobs;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.core.CoreState;
import com.elmetia.core.Flags;
import com.elmetia.i.hotpage.YpHotPage;
import com.elmetia.msgbox.MsgBoxListPage;
import com.elmetia.open.ElmeTia;
import com.elmetia.res.R;
import com.lanvotec.notify.NotificationCenter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The panel opens as the base info and the flags say; back, close and dismiss close it. */
public class PanelJobsTest extends CommunityJobs {

	/**
	 * Collects the ids of the tab bar's children in view order, so a test can compare the whole
	 * bar, order included, as one string such as "[1004, 1003]".
	 */
	private static List<Integer> tabs(Dialog panel) {
		List<Integer> ids = new ArrayList<Integer>();
		ViewGroup bar = panel.findViewById(R.id.tab_bar);
		for (int i = 0; i < bar.getChildCount(); i++) {
			ids.add(bar.getChildAt(i).getId());
		}
		return ids;
	}

	@Test
	public void panelShowsTheTabsTheFlagsTurnOn() throws Exception {
		startGame();
		// Chat's flag follows the chat SDK's start, which the chat tests run.
		Flags.chatEnabled = false;
		Dialog panel = openPanel();
		// The settings: hot page, topics, friends, profile.
		assertEquals("[1000, 1001, 1002, 1003]", tabs(panel).toString());
		assertTrue(topPage() instanceof YpHotPage);

		// The panel is opened again after the flags change, and the second bar has two tabs where
		// the first had four, with 1003 still last.
		Flags.newHomeEnabled = Flags.topicEnabled = Flags.friendEnabled = false;
		panel = openPanel();
		assertEquals("[1004, 1003]", tabs(panel).toString());
		// The old home tab shows the message box.
		assertTrue(topPage() instanceof MsgBoxListPage);
		// Checks that the message box is on screen, not only on top of the page stack.
		assertTrue(topPage().getContentView().isShown());
	}

	@Test
	public void panelStaysClosedWhileTheBaseInfoTurnsTheCommunityOff() throws Exception {
		JSONObject seed = seed();
		// With the seed's base info set to "off" and the server restarted on it, the base info the
		// SDK fetches in init turns the community off.
		seed.getJSONObject("baseinfo").put("enabled", "off");
		restartServer(seed);
		Robolectric.buildActivity(AppActivity.class).setup();
		// Waits for the registry to hold the base info fetched from the server, recognized by
		// "local-chat", rather than the cached copy loaded earlier in init, before the game asks
		// for the community.
		await(() -> CategoryRegistry.isInitialized() && CategoryRegistry.rawJson.contains("local-chat"));
		AppActivity.openCommunity();
		idle();
		// No dialog was built and PanelManager holds no tab widget, so the request was refused
		// before any panel UI existed.
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(PanelManager.getTabWidget());
	}

	@Test
	public void backCloseAndDismissCloseThePanelAndTellTheGame() throws Exception {
		final List<String> told = new ArrayList<String>();
		Observer game = (o, event) -> told.add(event.toString());
		// Registered before the game starts so the closes in this test are counted; told grows by
		// one per close, which gives the counts 1, 2 and 3.
		NotificationCenter.addObserver(game, "elmetia.window.closed");
		startGame();
		Dialog panel = openPanel();
		panel.findViewById(999).performClick();
		idle();
		// Back leaves the message box for the hot page; then twice closes the panel.
		panel.onBackPressed();
		assertTrue(topPage() instanceof YpHotPage);
		panel.onBackPressed();
		// On the hot page the first back press only shows the press-back-again toast and leaves
		// the panel open; the next one closes it.
		assertEquals(panel.getContext().getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
		assertTrue(panel.isShowing());
		panel.onBackPressed();
		assertFalse(panel.isShowing());
		assertEquals(1, told.size());

		panel = openPanel();
		panel.findViewById(R.id.close_button).performClick();
		assertFalse(panel.isShowing());
		assertEquals(2, told.size());

		panel = openPanel();
		ElmeTia.dismiss();
		// dismiss only schedules the close, so the looper is idled before the panel and
		// CoreState.panelOpen are checked.
		idle();
		assertFalse(panel.isShowing());
		assertEquals(3, told.size());
		assertFalse(CoreState.panelOpen);
		NotificationCenter.unregisterObserver(game);
	}

	@Test
	public void aLastingLoadOffersCancelToItsOwnCaller() throws Exception {
		startGame();
		Dialog panel = openPanel();
		final List<String> cancelled = new ArrayList<String>();
		PanelManager.showLoading(() -> cancelled.add("first"));
		// The first load is hidden before the second starts, so its cancel callback must not run;
		// only the caller of the load still showing is cancelled, leaving "[second]".
		PanelManager.hideLoading();
		PanelManager.showLoading(() -> cancelled.add("second"));
		// Advances the main looper five seconds so the second load has lasted that long before its
		// cancel button is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		panel.findViewById(R.id.LOADING_CANCEL_BUTTON).performClick();
		assertEquals("[second]", cancelled.toString());
	}

	@Test
	public void theMessageBoxActionOpensTheBoxOverTheHotPageOnce() throws Exception {
		startGame();
		// With both flags on, openMessageBox puts the box over the hot page; a single back press
		// returning to the hot page shows it was pushed once. The flags are cleared at the end
		// because they are static.
		Flags.useIntentLaunch = Flags.keepCurrentModule = true;
		PageUtils.openMessageBox();
		idle();
		assertTrue(topPage() instanceof MsgBoxListPage);
		ShadowDialog.getLatestDialog().onBackPressed();
		assertTrue(topPage() instanceof YpHotPage);
		Flags.useIntentLaunch = Flags.keepCurrentModule = false;
	}
}
