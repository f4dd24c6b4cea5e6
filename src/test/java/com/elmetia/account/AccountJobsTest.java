/*
 * Drives the account jobs through the real pages and dialogs with AccountStart's helpers. These
 * cover registering, editing the profile, logging in through the dialog, phone sign-up and SMS
 * reset, the saved account's game pick, mail reset and SNS sign-in. Each step clicks or types into
 * a shown view, idles, then awaits the next top page, toast or LoginManager callback. pickedFrom
 * carries the grid adapter from one pickGame call to the next within a test, so a second pick
 * waits for a freshly loaded list.
 */
package com.elmetia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.AccountLoginPage;
import com.elmetia.account.login.LoginFailedPage;
import com.elmetia.account.login.ProfileEditPage;
import com.elmetia.account.login.RegisterPage;
import com.elmetia.community.FriendModel;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.community.CountryInfo;
import com.elmetia.community.GameModel;
import com.elmetia.core.CountryCodes;
import com.elmetia.core.ServerConfig;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.profile.UserProfilePage;
import com.elmetia.res.R;
import com.elmetia.widget.PromptDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The community SDK's account jobs, from the game's start through the panel's profile tab. */
public class AccountJobsTest extends AccountStart {
	/**
	 * The adapter of the last game pick; null at each test's start, since JUnit makes a new
	 * instance per test.
	 */
	private ListAdapter pickedFrom;

	/**
	 * Needs the login page on top: the options button leads to the register page, and a successful
	 * register ends on the profile edit page.
	 */
	private void register(String name, String password) throws Exception {
		click(R.id.loginOptionsButton);
		assertTrue(top() instanceof RegisterPage);
		type(R.id.registerAccountInput, name);
		type(R.id.registerPasswordInput, password);
		click(R.id.registerButton);
		awaitTop(ProfileEditPage.class);
	}

	@Test
	public void registerThenEditTheProfile() throws Exception {
		openProfileTab();
		assertTrue(top() instanceof AccountLoginPage);
		register("alice", "secret1");
		assertEquals("alice", LoginManager.getLoginUser().username);

		// Submit is disabled until a nickname is typed; click asserts it is enabled later.
		assertFalse(view(R.id.profile_submit).isEnabled());
		type(R.id.profile_nickname, "Alice");
		click(R.id.profile_gender);
		// The female pick is stored as gender 2, checked after the submit.
		pickMenuItem(game.getString(R.string.gender_female));
		assertEquals(game.getString(R.string.gender_female), ((TextView) view(R.id.profile_gender)).getText().toString());
		click(R.id.profile_avatar);
		// Answers the avatar's photo request; after upload the head URL starts with the server's
		// base URL.
		takePhoto(game);
		click(R.id.profile_submit);
		awaitTop(UserProfilePage.class);
		// The profile page's title shows the new nickname once the profile has loaded.
		await(() -> "Alice".contentEquals(((TextView) view(R.id.elmetia_dialog_title)).getText()));
		assertEquals(2, LoginManager.getLoginUser().gender);
		assertTrue(LoginManager.getLoginUser().headUrl.startsWith(ServerConfig.baseUrl));
		// The saved account list keeps the edited nickname too.
		assertEquals("Alice", com.elmetia.login.LoginUserStore.loadAccounts(game, false).get(0).user.nickname);
	}

	@Test
	public void logInThroughTheLoginDialogAndTwoWrongPasswordsOfferTheMailPage() throws Exception {
		startGame();
		newUser("bob", "secret1");
		KTUser[] result = new KTUser[1];
		// Logged out, so this shows the login dialog; the callback keeps the user for the assert
		// below.
		LoginManager.loginOrShowDialog(true, 0, (success, user, error) -> result[0] = user);
		idle();
		// From here view() searches this dialog instead of the panel's top page.
		dialog = ShadowDialog.getLatestDialog();
		type(R.id.accountInput, "bob");
		type(R.id.passwordInput, "wrong12");
		click(R.id.loginButton);
		await(() -> "wrong password".equals(toast()));
		// A second wrong password brings up a prompt whose positive button opens the mail page.
		click(R.id.loginButton);
		await(() -> ShadowDialog.getLatestDialog() instanceof PromptDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.lanvotec_dialog_positive_button).performClick();
		idle();
		// view() asserts the mail field is shown.
		view(R.id.forgot_password_email);

		// Back leaves the mail page, so the password can be typed again in the same dialog.
		dialog.onBackPressed();
		idle();
		type(R.id.passwordInput, "secret1");
		click(R.id.loginButton);
		await(() -> result[0] != null);
		assertEquals("bob", result[0].getNickname());
		assertFalse(dialog.isShowing());
		assertEquals("Welcome, bob", toast());
	}

	@Test
	public void phoneSignUpResetBySmsAndPhoneLogin() throws Exception {
		openProfileTab();
		click(R.id.loginOptionsButton);
		click(R.id.phoneLoginButton);
		type(R.id.phone_login_phone_input, "5550100");
		click(R.id.phone_login_send_code_button);
		// The server records each sent code, so waiting for it means the send finished.
		await(() -> server.lastSmsCode("5550100") != null);
		type(R.id.phone_login_password_input, "secret1");
		// Types a code surely unlike the sent one: 111111 if the code is 000000, else 000000.
		type(R.id.phone_login_code_input, "000000".equals(server.lastSmsCode("5550100")) ? "111111" : "000000");
		click(R.id.phone_login_submit_button);
		await(() -> "wrong verify code".equals(toast()));
		type(R.id.phone_login_code_input, server.lastSmsCode("5550100"));
		click(R.id.phone_login_submit_button);
		awaitTop(ProfileEditPage.class);
		type(R.id.profile_nickname, "Carol");
		click(R.id.profile_submit);
		awaitTop(UserProfilePage.class);

		// After logout, these clicks go from the account page to the phone form of the password
		// reset.
		LoginManager.logout();
		idle();
		click(R.id.account_other);
		click(R.id.emailBindButton);
		click(R.id.forgot_password_use_phone);
		type(R.id.phone_register_phone_input, "5550100");
		click(R.id.phone_register_send_code_button);
		await(() -> server.lastSmsCode("5550100") != null);
		type(R.id.phone_register_password_input, "newpass1");
		type(R.id.phone_register_code_input, server.lastSmsCode("5550100"));
		click(R.id.phone_register_submit_button);
		await(() -> "Done.".equals(toast()));

		KTError[] failed = new KTError[1];
		KTUser[] result = new KTUser[1];
		CountryInfo country = CountryCodes.findByCountry(game, "US");
		// The old password is expected to fail after the reset, and the new one to log in with the
		// nickname set above.
		LoginManager.loginByAccount(country, "5550100", "secret1", (success, user, error) -> failed[0] = error);
		await(() -> failed[0] != null);
		LoginManager.loginByAccount(country, "5550100", "newpass1", (success, user, error) -> result[0] = user);
		await(() -> result[0] != null);
		assertEquals("Carol", result[0].getNickname());
	}

	/** Signs a new user up as the register page does, then logs out: the account stays saved. */
	private static void savedAccount(String name) throws Exception {
		KTUser[] made = new KTUser[1];
		LoginManager.registerByUsername(name, "secret1", (success, user, error) -> made[0] = user);
		await(() -> made[0] != null);
		LoginManager.logout();
	}

	private void pickGame(boolean right) throws Exception {
		// The page asks for the games again each time it shows; the pick waits for the new list.
		await(() -> {
			View shown = shown(top().getContentView(), R.id.account_select_grid);
			return shown != null && ((GridView) shown).getAdapter() != null && ((GridView) shown).getAdapter() != pickedFrom;
		});
		GridView grid = (GridView) view(R.id.account_select_grid);
		pickedFrom = grid.getAdapter();
		int pick = 0;
		// Steps until an item's id equals CategoryRegistry.gameId when right is true, or differs
		// from it when false; with right false the first other game is picked.
		while ((Integer.parseInt(((GameModel) grid.getAdapter().getItem(pick)).id) == CategoryRegistry.gameId) != right) {
			pick++;
		}
		// performItemClick with a null view still passes the position and id to the grid's
		// listener.
		grid.performItemClick(null, pick, pick);
		click(R.id.account_select_login_button);
	}

	@Test
	public void savedAccountPassesTheGamePickAfterAFailure() throws Exception {
		startGame();
		savedAccount("erin");
		openProfileTab();
		assertEquals("erin", ((TextView) view(R.id.single_account_nickname)).getText().toString());
		click(R.id.account_login);
		// The wrong game fails verification with one of two attempts left.
		pickGame(false);
		awaitTop(LoginFailedPage.class);
		assertEquals("Verification failed. 1 of 2 attempts left.", ((TextView) view(R.id.login_failed_text)).getText().toString());
		click(R.id.login_failed_try_other_button);
		pickGame(true);
		// The right game still ends on the failed page, whose sync button then logs the account
		// in.
		awaitTop(LoginFailedPage.class);
		click(R.id.login_failed_sync_button);
		awaitTop(UserProfilePage.class);
		assertEquals("Logged in as erin", toast());
		assertEquals("erin", LoginManager.getLoginUser().username);
	}

	@Test
	public void forgotPasswordByMail() throws Exception {
		openProfileTab();
		newUser("dave", "secret1");
		click(R.id.emailBindButton);
		// The malformed address gets the email_invalid toast at once, asserted with no wait.
		type(R.id.forgot_password_email, "dave@example");
		click(R.id.forgot_password_submit);
		assertEquals(game.getString(R.string.email_invalid), toast());
		// A well-formed address no account has gets the server's error toast.
		type(R.id.forgot_password_email, "nobody@example.com");
		click(R.id.forgot_password_submit);
		await(() -> "no account has this e-mail address".equals(toast()));

		KTUser[] in = new KTUser[1];
		// Binds the mail to the account through modifyProfile on a copy of the logged-in user, so
		// the reset can find it.
		LoginManager.loginByUsername("dave", "secret1", (success, user, error) -> in[0] = user);
		await(() -> in[0] != null);
		FriendModel dave = LoginManager.getLoginUser().copy();
		dave.email = "dave@example.com";
		FriendModel[] bound = new FriendModel[1];
		AccountApi.modifyProfile(dave, null, null, (request, success, model, error) -> bound[0] = (FriendModel) model);
		await(() -> bound[0] != null);
		type(R.id.forgot_password_email, "dave@example.com");
		click(R.id.forgot_password_submit);
		await(() -> ShadowDialog.getLatestDialog() instanceof PromptDialog);
		// The mail the server recorded for that address names the user.
		assertTrue(server.lastMail("dave@example.com").contains("dave"));
	}

	@Test
	public void snsSignInWithProfileSyncThenLinking() throws Exception {
		startGame();
		KTError[] failed = new KTError[1];
		// Plain authorizeSns is expected to fail here with code 150104.
		LoginManager.authorizeSns("standin_sns", (success, user, error) -> failed[0] = error);
		await(() -> failed[0] != null);
		assertEquals(150104, failed[0].code);

		KTUser[] in = new KTUser[1];
		// The sync sign-in logs in and takes the SNS profile's nickname; the await needs both the
		// user and that nickname.
		LoginManager.authorizeSnsWithSync("standin_sns", "channel", true, (success, user, error) -> in[0] = user);
		await(() -> in[0] != null && "Stand-in user".equals(LoginManager.getLoginUser().nickname));
		String userId = LoginManager.getLoginUser().userId;
		LoginManager.logout();
		KTUser[] linked = new KTUser[1];
		// Linking after logout is expected to log back into the same user id.
		LoginManager.linkSnsAccount("standin_sns", (success, user, error) -> linked[0] = user);
		await(() -> linked[0] != null);
		assertEquals(userId, LoginManager.getLoginUser().userId);
	}
}
