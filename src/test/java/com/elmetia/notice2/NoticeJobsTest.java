/*
 * Robolectric tests of interstitial notices: a message is added on the test server, readTheBox
 * lets the message box keep it in NoticeArrayStack, and showNotice asks
 * ElmeTia.showInterstitialNotification for it and waits for the new dialog. The onClosed listener
 * records each outcome the game hears in told, so results such as "Cancelled" or the community-off
 * text are checked as one list. The tests cover a claimed reward reaching ElmeTia.takeRewards, a
 * link and a deeplink action, a notice deleted on the server before it is shown, and the community
 * turned off through CategoryRegistry.parse.
 */
package com.elmetia.notice2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.elmetia.CommunityJobs;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.community.FriendModel;
import com.elmetia.community.Notice;
import com.elmetia.core.CoreState;
import com.elmetia.core.message.MessageApi;
import com.elmetia.notice.NoticeArrayStack;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTAccountManager;
import com.elmetia.res.R;
import com.lanvotec.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The interstitial notice the message box kept, shown when the game asks, and its actions. */
public class NoticeJobsTest extends CommunityJobs {
	private final List<String> told = new ArrayList<String>();
	/**
	 * Records the error's description as the outcome; these tests expect it on a close and when
	 * the community is off, both of which pass an error.
	 */
	private final KTAccountManager.KTLoginListener onClosed = (success, user, error) -> told.add(error.description);

	/** The player opens the message box, which keeps the new notices, and closes the panel. */
	private void readTheBox() throws Exception {
		Dialog panel = openPanel();
		panel.findViewById(999).performClick();
		// Waits until the box has kept at least one interstitial notice, so the later request has
		// something to show, before the panel is closed.
		await(() -> !NoticeArrayStack.getInstance().getInterstitialNotices().isEmpty());
		panel.findViewById(R.id.close_button).performClick();
	}

	/** The game asks for the interstitial notice; returns its dialog once shown. */
	private Dialog showNotice() throws Exception {
		// The dialog from before the call is remembered so the wait ends only on a different
		// dialog that is showing; the panel's dialog from readTheBox would otherwise satisfy it.
		Dialog before = ShadowDialog.getLatestDialog();
		ElmeTia.showInterstitialNotification(0, onClosed);
		await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void keptNoticeIsValidatedShownAndItsRewardClaimed() throws Exception {
		startGame();
		FriendModel me = login();
		server.addMessage(new JSONObject("{'type': 'notification', 'display_type': 1, 'title': 'Banner', 'content': 'Sale'}"));
		server.addMessage(new JSONObject("{'type': 'reward', 'display_type': 3, 'title': 'Gift', 'content': 'For you',"
				+ " 'contents': [{'name': 'Gems', 'value': 5}]}"));
		readTheBox();
		// The first message is expected among the banner notices, while the second is kept as the
		// interstitial notice and stored in the "kt_strong_notice_info" preference.
		assertEquals("Banner", ((Notice) NoticeArrayStack.getInstance().getBannerNotices().get(0)).title);
		assertTrue(PreferenceUtil.getPreferences(game).getString("kt_strong_notice_info", "").contains("Gift"));

		Dialog dialog = showNotice();
		assertTrue(dialog instanceof NoticeDialog);
		assertEquals("Gift", ((TextView) dialog.findViewById(R.id.noticeTitle)).getText().toString());
		// Claiming puts the reward in CoreState's reward list on the client and records one reward
		// for the player on the server.
		tap("Claim reward");
		await(() -> !CoreState.getInstance().rewards.isEmpty());
		// takeRewards copies the list and clears it under the CoreState lock, so each reward is
		// handed to the game once.
		assertEquals("Gems", ElmeTia.takeRewards().get(0).getName());
		assertEquals(1, server.rewardsOf(me.userId).length());

		// Closed: the game hears of it, and the notice is not shown again.
		dialog.findViewById(R.id.noticeClose).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("[Cancelled]", told.toString());
		// After the close, NoticeManager is not requesting and the stack holds no interstitial
		// notice, so the same notice cannot come back.
		assertFalse("validated again, to be shown again", NoticeManager.requesting);
		assertTrue(NoticeArrayStack.getInstance().getInterstitialNotices().isEmpty());
	}

	@Test
	public void noticeOpensItsLinkOrFollowsItsDeeplink() throws Exception {
		startGame();
		login();
		server.addMessage(new JSONObject("{'type': 'notification', 'display_type': 3, 'title': 'News', 'content': 'Read it',"
				+ " 'action_url': 'https://example.org/news'}"));
		readTheBox();
		Dialog dialog = showNotice();
		// On a notice with an action_url, "Go" starts an ACTION_VIEW intent for that URL and
		// closes the dialog.
		tap("Go");
		Intent opened = shadowOf(game.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.org/news", opened.getDataString());
		assertFalse(dialog.isShowing());

		// A deeplink notice with contents: "Go" also grants its reward, so the test waits for the
		// reward list before taking "Keys".
		server.addMessage(new JSONObject("{'type': 'deeplink', 'display_type': 3, 'title': 'Event', 'content': 'Join',"
				+ " 'deeplink': 'game://event', 'contents': [{'name': 'Keys', 'value': 1}]}"));
		readTheBox();
		dialog = showNotice();
		assertEquals("Event", ((TextView) dialog.findViewById(R.id.noticeTitle)).getText().toString());
		tap("Go");
		await(() -> !CoreState.getInstance().rewards.isEmpty());
		idle();
		assertEquals("Keys", ElmeTia.takeRewards().get(0).getName());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void noticeGoneFromTheServerOrACommunityOffShowsNothing() throws Exception {
		startGame();
		login();
		// addMessage returns the message id, which deleteMessage takes as a string; the notice is
		// deleted after the box kept it, so the client holds a notice the server no longer has.
		long gone = server.addMessage(new JSONObject("{'type': 'notification', 'display_type': 3, 'title': 'Old', 'content': 'x'}"));
		readTheBox();
		final boolean[] deleted = {false};
		MessageApi.deleteMessage(String.valueOf(gone), (request, success, result, error) -> deleted[0] = success);
		await(() -> deleted[0]);
		ElmeTia.showInterstitialNotification(0, onClosed);
		// showInterstitialNotification copies kept notices into CoreState.activeNotices; the list
		// emptying, with no NoticeDialog shown, means the server check dropped the deleted notice.
		await(() -> CoreState.activeNotices.isEmpty());
		idle();
		assertFalse(ShadowDialog.getLatestDialog() instanceof NoticeDialog);
		assertTrue(NoticeArrayStack.getInstance().getInterstitialNotices().isEmpty());

		server.addMessage(new JSONObject("{'type': 'notification', 'display_type': 3, 'title': 'New', 'content': 'y'}"));
		readTheBox();
		// A notice is kept here, so showInterstitialNotification takes the NoticeManager.show
		// branch, and the listener still hears the disabled text before the next line reads told.
		CategoryRegistry.parse("{\"enabled\": \"off\"}");
		ElmeTia.showInterstitialNotification(0, onClosed);
		assertEquals("[ElmeTia Feature is disabled in portal side]", told.toString());
	}

	@Test
	public void communityOffWithNothingKeptTellsTheGame() throws Exception {
		startGame();
		// With nothing kept and isEnabled false after this parse, showInterstitialNotification
		// answers the listener at once with a KTError whose three strings are all the disabled
		// text.
		CategoryRegistry.parse("{\"enabled\": \"off\"}");
		ElmeTia.showInterstitialNotification(0, onClosed);
		assertEquals("[ElmeTia Feature is disabled in portal side]", told.toString());
	}
}
