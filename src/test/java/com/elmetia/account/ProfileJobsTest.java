/*
 * Tests the settings page and the profile lists through AccountStart's view helpers against the
 * test server. Data is made straight through the API with call, which turns a listener-based
 * request into a blocking wait. The page checks use text and rows, which read views that may still
 * be loading, so they are polled with await. The settings tests edit each row and check the shown
 * text against LoginManager's user or saved preferences. The profile test builds a friend, a
 * topic, a favourite and sixteen likes, then checks each list's row count, including the likers'
 * second page.
 */
package com.elmetia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.account.login.AccountSelectPage;
import com.elmetia.api.topic.TopicApi;
import com.elmetia.chat.chatpanel.BlockListPage;
import com.elmetia.community.FriendModel;
import com.elmetia.core.ServerConfig;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.lanvotec.util.PreferenceUtil;
import com.elmetia.profile.AccountEditPage;
import com.elmetia.profile.AccountSettingsPage;
import com.elmetia.profile.FavoriteTopicPage;
import com.elmetia.profile.PhoneBindPage;
import com.elmetia.profile.ProfileListPage;
import com.elmetia.profile.ProfileTopicsController;
import com.elmetia.profile.UserLikesPage;
import com.elmetia.profile.UserProfilePage;
import com.elmetia.res.R;
import com.elmetia.widget.PromptDialog;
import com.lanvotec.net.KTNetRequestListener;

import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The account settings and the profile pages, from the game's start through the panel's profile tab. */
public class ProfileJobsTest extends AccountStart {

	/** Sends one request and waits for its answer: the success model, else the error. */
	private static Object call(Function<KTNetRequestListener, Integer> send) throws Exception {
		// answer[1] is set on every reply, so a null model or error still ends the wait.
		Object[] answer = new Object[2];
		send.apply((request, success, model, error) -> {
			// The model on success, the error otherwise; callers cast to what they expect.
			answer[0] = success ? model : error;
			answer[1] = true;
		});
		await(() -> answer[1] != null);
		return answer[0];
	}

	/** The text of a shown view of the top page; "" while it is hidden (loading). */
	private String text(int id) {
		View v = shown(top().getContentView(), id);
		// shown returns null for a hidden view, hence the empty string.
		return v == null ? "" : ((TextView) v).getText().toString();
	}

	private void openSettings() throws Exception {
		openProfileTab();
		// Logged in, the profile tab opens on the user profile, whose settings button opens the
		// settings page.
		awaitTop(UserProfilePage.class);
		click(R.id.user_profile_settings);
		awaitTop(AccountSettingsPage.class);
	}

	@Test
	public void gameUserSetsNicknameGenderAvatarMailAndPassword() throws Exception {
		startGame();
		boolean[] in = new boolean[1];
		LoginManager.loginGameUser("g7", (success, gameUserId, user, error) -> in[0] = success);
		await(() -> in[0]);
		openSettings();

		click(R.id.settings_profile_edit_row);
		awaitTop(AccountEditPage.class);
		// Submit stays off until a new nickname is typed.
		assertFalse(view(R.id.submitButton).isEnabled());
		type(R.id.inputText, "Gina");
		click(R.id.submitButton);
		awaitTop(AccountSettingsPage.class);
		await(() -> "Gina".equals(text(R.id.settings_nickname)));

		click(R.id.settings_gender_row);
		pickMenuItem(game.getString(R.string.gender_female));
		await(() -> game.getString(R.string.gender_female).equals(text(R.id.settings_gender)));
		assertEquals(2, LoginManager.getLoginUser().gender);

		click(R.id.settings_avatar_row);
		takePhoto(game);
		await(() -> LoginManager.getLoginUser().headUrl.startsWith(ServerConfig.baseUrl));

		click(R.id.settings_email_row);
		type(R.id.inputText, "gina@example");
		type(R.id.confirmText, "secret1");
		// The malformed address keeps submit disabled even with the password typed.
		assertFalse(view(R.id.submitButton).isEnabled());
		type(R.id.inputText, "gina@example.com");
		click(R.id.submitButton);
		awaitTop(AccountSettingsPage.class);
		assertEquals("gina@example.com", text(R.id.settings_email));
		// Once the mail is set, the password row reads password_is_set.
		assertEquals(game.getString(R.string.password_is_set), text(R.id.settings_password));

		click(R.id.settings_password_row);
		type(R.id.inputText, "secret1");
		type(R.id.confirmText, "new1");
		// With new1 as the new password submit stays disabled; secret2 enables it.
		assertFalse(view(R.id.submitButton).isEnabled());
		type(R.id.confirmText, "secret2");
		click(R.id.submitButton);
		awaitTop(AccountSettingsPage.class);
		assertEquals(game.getString(R.string.modifySuccess), toast());
	}

	@Test
	public void switchesBlockListPhoneBindingAndLogoutWarning() throws Exception {
		startGame();
		boolean[] in = new boolean[1];
		LoginManager.registerByUsername("jack", "secret1", (success, user, error) -> in[0] = success);
		await(() -> in[0]);
		openSettings();
		click(R.id.settings_sound);
		click(R.id.settings_receive_new_status);
		// Each switch click turns its preference off; both read true when never set.
		assertFalse(PreferenceUtil.getPreferences(game).getBoolean("kt_sound", true));
		assertFalse(PreferenceUtil.getPreferences(game).getBoolean("kt_receive_new_status", true));
		click(R.id.settings_block_list);
		awaitTop(BlockListPage.class);
		// Back pops the block list back to the settings page.
		panel.onBackPressed();
		idle();

		click(R.id.settings_logout);
		PromptDialog warning = (PromptDialog) ShadowDialog.getLatestDialog();
		// Without a bound phone, logout shows this warning first; its positive button opens the
		// phone bind page.
		assertEquals(game.getString(R.string.logout_no_phone_warning),
				((TextView) warning.findViewById(R.id.lanvotec_dialog_message)).getText().toString());
		warning.findViewById(R.id.lanvotec_dialog_positive_button).performClick();
		idle();
		awaitTop(PhoneBindPage.class);
		type(R.id.phone_bind_hint, "5550107");
		click(R.id.phone_bind_send_code);
		await(() -> server.lastSmsCode("5550107") != null);
		// Types a code surely unlike the sent one: 111111 if the code is 000000, else 000000.
		type(R.id.phone_bind_code, "000000".equals(server.lastSmsCode("5550107")) ? "111111" : "000000");
		click(R.id.phone_bind_confirm);
		await(() -> "wrong verify code".equals(toast()));
		type(R.id.phone_bind_code, server.lastSmsCode("5550107"));
		click(R.id.phone_bind_confirm);
		awaitTop(AccountSettingsPage.class);
		assertEquals("5550107", text(R.id.settings_phone));

		// With a phone bound, logout goes straight through, and the account can still log in
		// afterwards.
		click(R.id.settings_logout);
		assertFalse(LoginManager.isLoggedIn());
		awaitTop(AccountSelectPage.class);
		boolean[] again = new boolean[1];
		LoginManager.loginByUsername("jack", "secret1", (success, user, error) -> again[0] = success);
		await(() -> again[0]);
	}

	private int rows(int listId) {
		// Footer rows are left out of the count, so only list items are counted.
		ListView list = (ListView) top().getContentView().findViewById(listId);
		// -1 until the page has its list and the server's answer has set the adapter.
		return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	@Test
	public void ownProfileListsFriendsPostsFavouritesAndPagedLikersWhoseProfileShows() throws Exception {
		startGame();
		FriendModel owner = newUser("kate", "secret1");
		// Each setLoginUser changes who the next API calls act as: the owner makes and favourites
		// a topic, sixteen new users like it, and the last of them sends the friend request the
		// owner accepts.
		LoginManager.setLoginUser(owner);
		long topic = ((JSONObject) call(l -> TopicApi.createTopic("Hello", 0, null, l))).getLong("topic_id");
		call(l -> TopicApi.favoriteTopic(topic, l));
		for (int i = 0; i < 16; i++) {
			LoginManager.setLoginUser(newUser("fan" + i, "secret1"));
			call(l -> TopicApi.likeTopic(String.valueOf(topic), l));
		}
		String request = ((JSONObject) call(l -> FriendApi.sendFriendRequest(owner.userId, l))).getString("request_id");
		LoginManager.setLoginUser(owner);
		call(l -> FriendApi.acceptFriendRequest(request, l));

		openProfileTab();
		awaitTop(UserProfilePage.class);
		// The likes label ends with the bracketed count once all 16 likes are known.
		await(() -> text(R.id.user_profile_likes).endsWith("(16)"));
		click(R.id.user_profile_friends);
		awaitTop(ProfileListPage.class);
		// One friend, one post and one favourite are listed, each on its own page, left again with
		// back.
		await(() -> rows(R.id.userList) == 1);
		panel.onBackPressed();
		idle();

		click(R.id.user_profile_topics);
		awaitTop(ProfileTopicsController.class);
		await(() -> rows(R.id.listView) == 1);
		panel.onBackPressed();
		idle();

		click(R.id.user_profile_favorites);
		awaitTop(FavoriteTopicPage.class);
		await(() -> rows(R.id.topicList) == 1);
		panel.onBackPressed();
		idle();

		click(R.id.user_profile_likes);
		awaitTop(UserLikesPage.class);
		// The likers come in pages: 15 rows first, then selecting row 14 loads the 16th.
		await(() -> rows(R.id.likesList) == 15);
		ListView likers = (ListView) view(R.id.likesList);
		likers.setSelection(14);
		await(() -> rows(R.id.likesList) == 16);
		// Clicking row 0's view opens that liker's profile; likers made no topics, so its topics
		// page shows the empty text.
		likers.getAdapter().getView(0, null, likers).performClick();
		awaitTop(UserProfilePage.class);
		click(R.id.user_profile_topics);
		await(() -> game.getString(R.string.userTopicsEmpty).equals(text(R.id.footerText)));
	}
}
