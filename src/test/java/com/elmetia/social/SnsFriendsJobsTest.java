/*
 * One end-to-end Robolectric scenario of the friend tab's invites, on the SocialStart base: Bob is
 * registered through a social-network account, the player logs in through the same network, and
 * SnsPlugin.friends decides which of the player's network friends the invite page can list. The
 * helpers reach views through PanelManager's tab widget and its top page, so each lookup reads
 * whatever page is on top when it runs. The login then switches to Bob so the invite can be seen
 * arriving as his friend request and accepted.
 */
package com.elmetia.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.account.api.AccountApi;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.friends.TopicListFragment;
import com.elmetia.login.LoginManager;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.R;
import com.elmetia.res.Res;
import com.lanvotec.plugin.sns.KTSNSUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import plugins.sns.SnsPlugin;

/** The friend tab's invites: the player's friends on a social network who play. */
public class SnsFriendsJobsTest extends SocialStart {

	/** Opens the friend tab again and taps its header button i. */
	private static void friendTabButton(int i) {
		// Tab 1000 is selected first so that selecting 1002 is a change of tab, after which the
		// header is read from the page then on top.
		PanelManager.selectTab(1000);
		PanelManager.selectTab(1002);
		idle();
		View header = ((LifeCyclePage) PanelManager.getTabWidget().getTopPage()).getRootView();
		((ViewGroup) header.findViewById(R.id.elmetia_message_option_panel)).getChildAt(i).performClick();
		idle();
	}

	/** The friend tab's invite entry, then the network in its menu. */
	private static void inviteEntry() {
		friendTabButton(1);
		// The invite entry opens a popup; the first child of its content view is the menu, and the
		// menu's first item is the network that is then clicked.
		View menu = ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
		((ViewGroup) menu).getChildAt(0).performClick();
		idle();
	}

	private static View top(int id) {
		// Looks only inside the content view of the current top page; findViewById gives null when
		// that page lacks the id.
		return PanelManager.getTabWidget().getTopPage().getContentView().findViewById(id);
	}

	private static View row(int id) {
		ListView list = (ListView) top(id);
		// Measures and lays out the list at 480 by 2000 pixels so the ListView creates its child
		// rows; without a layout pass it has no children to return.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		// Returns the first row after the header views, or null while there is no adapter or the
		// adapter holds only headers; with one header and one friend, count 2 against 1 header
		// gives child 1.
		return list.getAdapter() == null || list.getAdapter().getCount() == list.getHeaderViewsCount() ? null : list.getChildAt(list.getHeaderViewsCount());
	}

	@Test
	public void snsFriendsWhoPlayInvitedThenTheRequestAccepted() throws Exception {
		startGame();
		KTSNSUser bob = new KTSNSUser("standin_sns", "standin_sns-bob", "Bob", null, null, null, 0);
		boolean[] done = new boolean[1];
		// Bob's account exists on the server before he joins the player's network friends, so the
		// invite page can list him as someone who plays.
		AccountApi.registerBySns("Bob", bob.getUserId(), "standin_sns", (rq, ok, result, error) -> done[0] = ok);
		await(() -> done[0]);
		SnsPlugin.friends.add(new KTSNSUser("standin_sns", "standin_sns-zoe", "Zoe", null, null, null, 0));
		LoginManager.authorizeSnsWithSync("standin_sns", "channel", true, null);
		await(() -> LoginManager.isLoggedIn() && "Stand-in user".equals(LoginManager.getLoginUser().nickname));
		Dialog panel = openPanel();

		// None of the player's friends plays: the page says so, and its share button posts.
		inviteEntry();
		await(() -> ((TextView) top(Res.IdRes.emptyText)).getText().length() > 0);
		assertEquals("None of your Stand-in network friends is here yet.", ((TextView) top(Res.IdRes.emptyText)).getText().toString());
		top(Res.IdRes.shareButton).performClick();
		idle();
		assertTrue(ShadowLog.getLogsForTag("standin_sns").get(0).msg.contains("as Stand-in user. Join me!"));

		// Bob plays: invited from the page, he accepts on his friend tab.
		SnsPlugin.friends.add(bob);
		inviteEntry();
		await(() -> row(Res.IdRes.friendsList) != null);
		assertEquals("Bob", ((TextView) row(Res.IdRes.friendsList).findViewById(Res.IdRes.kt_user_name)).getText().toString());
		// Back from Bob's profile, his row still shows its picture.
		ImageView avatar = (ImageView) row(Res.IdRes.friendsList).findViewById(Res.IdRes.kt_user_avatar);
		avatar.performClick();
		idle();
		panel.onBackPressed();
		// Back from the profile, the same avatar view must still hold a drawable.
		assertNotNull(avatar.getDrawable());
		row(Res.IdRes.friendsList).findViewById(Res.IdRes.kt_friend_invite_button).performClick();
		// The invite button turning disabled marks the invite as sent.
		await(() -> !row(Res.IdRes.friendsList).findViewById(Res.IdRes.kt_friend_invite_button).isEnabled());
		// Logging in as Bob switches the user, and header button 0 of his friend tab lists his
		// friend requests, whose first row should come from the player.
		LoginManager.loginBySnsUser("standin_sns", bob, null);
		await(() -> "Bob".equals(LoginManager.getLoginUser().nickname));
		friendTabButton(0);
		await(() -> row(Res.IdRes.friendRequestsList) != null);
		assertEquals("Stand-in user", ((TextView) row(Res.IdRes.friendRequestsList).findViewById(Res.IdRes.nickname)).getText().toString());
		row(Res.IdRes.friendRequestsList).findViewById(Res.IdRes.action_button).performClick();
		// The last request accepted, the page leaves.
		await(() -> PanelManager.getTabWidget().getTopPage() instanceof TopicListFragment);
	}
}
