/*
 * Exercises the message box reached from the hot page's header. Each test starts the game, adds
 * messages to the server and opens the panel; openBox then clicks the entry and waits for the
 * box's list to show a given number of rows. The first test checks that opening marks messages
 * read on the server, that the seed's gift is claimed and handed to the game, and that a deeplink
 * message passes its reward on as the panel closes. The second deletes one message and clears the
 * rest, and the third expects a toast for a topic that is gone.
 */
package com.elmetia.msgbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.CommunityJobs;
import com.elmetia.community.FriendModel;
import com.elmetia.core.Flags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ServerConfig;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTRewardItem;
import com.elmetia.res.R;
import com.elmetia.topic.TopicReplyPage;

import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The message box from the hot page's header, as the player uses it. */
public class MsgBoxJobsTest extends CommunityJobs {
	/**
	 * Assigned by each test from openPanel; openBox reads it, so it must be set before openBox is
	 * called.
	 */
	private Dialog panel;

	/** Opens the message box from the hot page and waits for its rows. */
	private ListView openBox(int rows) throws Exception {
		// The view with id 999 is the entry clicked to open the box; after idle the box is the top
		// page.
		panel.findViewById(999).performClick();
		idle();
		ListView list = panel.findViewById(R.id.msgbox_list);
		// The wait also requires the top page's msgbox_list to be this same list, so a list left
		// from an earlier opening, after a back press, does not satisfy it.
		await(() -> list.getAdapter() != null && topPage().getContentView().findViewById(R.id.msgbox_list) == list
				&& ItemAdapter.from(list) != null && ItemAdapter.from(list).getCount() == rows);
		// A further idle after the count matches lets pending UI work settle, so row views exist
		// for find.
		idle();
		return list;
	}

	/** The messages the server holds as unread by the player. */
	private static int unread(FriendModel me) throws Exception {
		// Asks the server directly over HTTP with the user's token, bypassing the app, for up to
		// 50 messages.
		URL box = new URL(ServerConfig.baseUrl + "game/msgbox/list?pagesize=50&user_token=" + me.userToken);
		JSONArray messages = new JSONObject(new String(box.openStream().readAllBytes(), "UTF-8")).getJSONArray("contents");
		int unread = 0;
		for (int i = 0; i < messages.length(); i++) {
			// Only a status of "0" counts as unread; any other value is treated as read. For
			// statuses "0" and "1" the result is 1.
			unread += "0".equals(messages.getJSONObject(i).getString("status")) ? 1 : 0;
		}
		return unread;
	}

	@Test
	public void boxListsMarksReadClaimsARewardAndFollowsADeeplink() throws Exception {
		startGame();
		FriendModel me = login();
		// This message and the one already in the seed make the 2 unread checked below.
		server.addMessage(new JSONObject("{'type': 'deeplink', 'title': 'Event', 'content': 'Play now', 'deeplink': 'game://event',"
				+ " 'contents': [{'name': 'Gems', 'value': 5}]}"));
		assertEquals(2, unread(me));
		panel = openPanel();
		ListView list = openBox(2);
		// Opening the box marks both read on the server; marking happens asynchronously, so the
		// count is awaited.
		await(() -> unread(me) == 0);

		// The seed's welcome gift: claimed on the server, handed to the game, its button spent.
		find(list, "Claim").performClick();
		await(() -> find(list, "Claimed") != null);
		// Exactly one reward is recorded on the server for the user after the claim.
		assertEquals(1, server.rewardsOf(me.userId).length());
		// takeRewards hands over the rewards queued for the game; the first is the seed's gift of
		// 50 Coins.
		List<KTRewardItem> rewards = ElmeTia.takeRewards();
		assertEquals("Coins", rewards.get(0).getName());
		assertEquals(50, rewards.get(0).getValue());
		assertFalse(find(list, "Claimed").isEnabled());
		// Taps the OK that the claim brings up before the next row is used.
		tap("OK");

		// The deeplink's reward goes to the game and the panel closes for it.
		find(list, "Open").performClick();
		await(() -> !panel.isShowing());
		assertEquals("Gems", ElmeTia.takeRewards().get(0).getName());
		// A second takeRewards returns nothing, so the queue is drained by the first call and the
		// reward was queued once.
		assertTrue(ElmeTia.takeRewards().isEmpty());
	}

	@Test
	public void boxDeletesAMessageAndEmpties() throws Exception {
		startGame();
		// The settings' switch that puts the clear button in the box's header.
		Flags.messageBoxMode = true;
		login();
		server.addMessage(new JSONObject("{'type': 'notification', 'title': 'Patch', 'content': 'Out now'}"));
		panel = openPanel();
		ListView list = openBox(2);
		((View) find(list, "Patch").getParent().getParent()).performLongClick();
		idle();
		tap("Delete");
		// Only the seed's message remains after the deletion.
		await(() -> ItemAdapter.from(list).getCount() == 1);
		panel.onBackPressed();
		// Closing and reopening loads the list again from the server, so the deletion has reached
		// it.
		ListView again = openBox(1);
		assertNull(find(again, "Patch"));

		// In the box's header, the option panel's child with id 0 is the clear button that the
		// flag above enables; OK then confirms clearing.
		topPage().getRootView().findViewById(R.id.elmetia_message_option_panel).findViewById(0).performClick();
		idle();
		tap("OK");
		await(() -> ItemAdapter.from(again).getCount() == 0);
		assertEquals("No messages.", ((TextView) topPage().getContentView().findViewById(R.id.msgbox_empty_text)).getText().toString());
		panel.onBackPressed();
		// Reopening waits for 0 rows, so the clear has reached the server.
		openBox(0);
	}

	@Test
	public void aMessageWhoseTopicIsGoneSaysSo() throws Exception {
		startGame();
		// The click_value of this message gives a topic that the test expects the server not to
		// have.
		server.addMessage(new JSONObject("{'type': 'gotopic', 'title': 'Hot topic', 'content': 'See it', 'click_value': 404}"));
		panel = openPanel();
		// No login here, yet the box still lists two rows.
		ListView list = openBox(2);
		find(list, "View topic").performClick();
		await(() -> "the topic of this message is gone".equals(ShadowToast.getTextOfLatestToast()));
		// After the toast the top page is not a topic detail.
		assertFalse(topPage() instanceof TopicReplyPage);
	}
}
