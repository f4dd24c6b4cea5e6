package com.elmetia.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.api.topic.TopicApi;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.friends.FriendRequestsFragment;
import com.elmetia.friends.LoginResultFragment;
import com.elmetia.friends.TopicListFragment;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.R;
import com.elmetia.res.Res;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The friend tab: the login prompt, friend requests, the friends' topics. */
public class FriendsJobsTest extends SocialStart {

	/** users' friend requests to alice; bob also posts a topic with an image. */
	private void requestsToAlice(String... users) throws Exception {
		String alice = register("alice").userId;
		for (String name : users) {
			register(name);
			// register leaves the new user logged in, so each request is sent by that user.
			FriendApi.sendFriendRequest(alice, null);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// One 40x30 PNG becomes the single image of bob's topic; PNG is lossless, so the quality
		// of 100 has no effect.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ArrayList<byte[]> images = new ArrayList<byte[]>();
		images.add(png.toByteArray());
		// After the loop the last name registered is logged in, so bob logs in again to own the
		// topic.
		login("bob");
		boolean[] done = new boolean[1];
		// Only a successful create sets the flag, so a failed one never ends the wait.
		TopicApi.createTopic("bob's day", 1, images, (rq, ok, result, error) -> done[0] = ok);
		await(() -> done[0]);
		// Logged out, so the friend tab opens on its login prompt.
		LoginManager.logout();
	}

	/** The top page's header button i. */
	private static void headerButton(int i) {
		// The header buttons sit in the page's root view, not in its content view.
		View header = ((LifeCyclePage) PanelManager.getTabWidget().getTopPage()).getRootView();
		((ViewGroup) header.findViewById(R.id.elmetia_message_option_panel)).getChildAt(i).performClick();
		idle();
	}

	/** Taps the tab bar's tab, which must be on screen. */
	private static void tab(Dialog panel, int id) {
		View tab = panel.findViewById(Res.IdRes.tab_bar).findViewById(id);
		assertTrue(tab.isShown());
		tab.performClick();
		idle();
	}

	/** A view of the panel's top page. */
	private static View top(int id) {
		return PanelManager.getTabWidget().getTopPage().getContentView().findViewById(id);
	}

	private static View row(ListView list, int i) {
		// The list makes no child rows until it is measured and laid out. 2000 pixels tall leaves
		// room for every row.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		// Children are counted from the first visible position and include the headers. With one
		// header and nothing scrolled, row 3 is child 4.
		return list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	@Test
	public void loginPromptThenRequestsAcceptedDeletedIgnoredThenFriendsTopics() throws Exception {
		startGame();
		requestsToAlice("bob", "carol", "dave", "erin");
		Dialog panel = openPanel();
		// Tab 1002 is the friend tab.
		PanelManager.selectTab(1002);
		idle();
		assertTrue(PanelManager.getTabWidget().getTopPage() instanceof LoginResultFragment);
		panel.findViewById(Res.IdRes.loginButton).performClick();
		idle();
		// The device's saved accounts are offered first: another account.
		panel.findViewById(Res.IdRes.account_other).performClick();
		idle();
		((EditText) top(Res.IdRes.accountInput)).setText("alice");
		((EditText) top(Res.IdRes.passwordInput)).setText("secret1");
		top(Res.IdRes.loginButton).performClick();
		await(() -> PanelManager.getTabWidget().getTopPage() instanceof TopicListFragment);

		headerButton(0);
		assertTrue(PanelManager.getTabWidget().getTopPage() instanceof FriendRequestsFragment);
		ListView requests = panel.findViewById(Res.IdRes.friendRequestsList);
		await(() -> requests.getAdapter() != null && requests.getAdapter().getCount() == 4);
		// Newest first: erin, dave, carol, bob. The button tells what it does.
		TextView accept = row(requests, 3).findViewById(Res.IdRes.action_button);
		assertEquals("Accept", accept.getText().toString());
		accept.performClick();
		await(() -> requests.getAdapter().getCount() == 3);
		// A long press on carol's request: its menu's delete.
		row(requests, 2).performLongClick();
		idle();
		// The popup's first child holds the menu rows, and row 0 is delete.
		ViewGroup menu = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
		menu.getChildAt(0).performClick();
		await(() -> requests.getAdapter().getCount() == 2);
		// Ignore all, once confirmed.
		headerButton(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.lanvotec_dialog_positive_button).performClick();
		// The list may drop its adapter once empty, so both a null adapter and a count of zero
		// pass.
		await(() -> requests.getAdapter() == null || requests.getAdapter().getCount() == 0);
		// With no requests left, the page returns to the topic list.
		assertTrue(PanelManager.getTabWidget().getTopPage() instanceof TopicListFragment);
		// Back on the tab's root page, the tab bar leads to another tab and back: the new friend's topic.
		tab(panel, 1000);
		tab(panel, 1002);
		ListView topics = (ListView) top(Res.IdRes.topicList);
		// More entries than headers and footers means at least one topic row.
		await(() -> topics.getAdapter() != null && topics.getAdapter().getCount() > topics.getHeaderViewsCount() + topics.getFooterViewsCount());
		assertEquals("bob's day", ((TextView) row(topics, 0).findViewById(Res.IdRes.feed_title)).getText().toString());
	}
}
