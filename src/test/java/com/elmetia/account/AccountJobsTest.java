package com.elmetia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.AccountLoginPage;
import com.elmetia.account.login.LoginFailedPage;
import com.elmetia.account.login.ProfileEditPage;
import com.elmetia.account.login.RegisterPage;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.community.FriendModel;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.community.CountryInfo;
import com.elmetia.community.GameModel;
import com.elmetia.core.CountryCodes;
import com.elmetia.core.ServerConfig;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.profile.UserProfilePage;
import com.elmetia.res.R;
import com.elmetia.widget.PromptDialog;
import com.elmetia.widget.TabPager;
import com.jallano.cdws.CommunityStart;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The community SDK's account jobs, from the game's start through the panel's profile tab. */
public class AccountJobsTest extends CommunityStart {
	private TabPager pager;
	private Dialog dialog;

	@Before
	public void noLoginUser() {
		LoginManager.setLoginUserAndSave(null, false);
	}

	/** Starts the game and opens the panel's profile tab; the login page shows while logged out. */
	private void openProfileTab() throws Exception {
		startGame();
		Dialog panel = openPanel();
		ViewGroup tabs = panel.findViewById(R.id.tab_bar);
		tabs.getChildAt(tabs.getChildCount() - 1).performClick();
		idle();
		pager = PanelManager.getTabWidget();
	}

	/** A user the server holds, made as the register page makes one; the server's reply. */
	private static FriendModel newUser(String name, String password) throws Exception {
		FriendModel[] made = new FriendModel[1];
		AccountApi.registerByNickname(name, password, (request, success, model, error) -> made[0] = (FriendModel) model);
		await(() -> made[0] != null);
		return made[0];
	}

	private LifeCyclePage top() {
		return (LifeCyclePage) pager.getTopPage();
	}

	/** The shown view id in the login dialog, else in the top page of the panel. */
	private View view(int id) {
		View v = shown(dialog != null ? dialog.getWindow().getDecorView() : top().getContentView(), id);
		assertNotNull("no view " + id + " in " + (dialog != null ? dialog : top()), v);
		return v;
	}

	private static View shown(View v, int id) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v.getId() == id) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = shown(((ViewGroup) v).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void type(int id, String text) {
		((TextView) view(id)).setText(text);
		idle();
	}

	private void click(int id) {
		assertTrue(view(id).isEnabled());
		view(id).performClick();
		idle();
	}

	/** Picks the item called title in the popup menu that is showing. */
	private static void pickMenuItem(String title) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup rows = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView name = findText(rows.getChildAt(i));
			if (name != null && title.contentEquals(name.getText())) {
				rows.getChildAt(i).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private static TextView findText(View v) {
		if (v instanceof TextView) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView found = findText(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void awaitTop(Class<?> page) throws Exception {
		await(() -> page.isInstance(top()));
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The photo the avatar button asks for comes back from the camera. */
	private void takePhoto(Activity host) {
		Intent asked = shadowOf(host).getNextStartedActivity();
		Activity photo = Robolectric.buildActivity(GetPhotoActivity.class, asked).setup().get();
		Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
		shadowOf(photo).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		idle();
	}

	private void register(String name, String password) throws Exception {
		click(R.id.loginOptionsButton);
		assertTrue(top() instanceof RegisterPage);
		type(R.id.registerAccountInput, name);
		type(R.id.registerPasswordInput, password);
		click(R.id.registerButton);
		awaitTop(ProfileEditPage.class);
	}

	@Test
	public void job1RegisterThenEditTheProfile() throws Exception {
		openProfileTab();
		assertTrue(top() instanceof AccountLoginPage);
		register("alice", "secret1");
		assertEquals("alice", LoginManager.getLoginUser().username);

		assertFalse(view(R.id.profile_submit).isEnabled());
		type(R.id.profile_nickname, "Alice");
		click(R.id.profile_gender);
		pickMenuItem(game.getString(R.string.gender_female));
		assertEquals(game.getString(R.string.gender_female), ((TextView) view(R.id.profile_gender)).getText().toString());
		click(R.id.profile_avatar);
		takePhoto(game);
		click(R.id.profile_submit);
		awaitTop(UserProfilePage.class);
		await(() -> "Alice".contentEquals(((TextView) view(R.id.elmetia_dialog_title)).getText()));
		assertEquals(1, LoginManager.getLoginUser().gender);
		assertTrue(LoginManager.getLoginUser().headUrl.startsWith(ServerConfig.baseUrl));
	}

	@Test
	public void job2LogInThroughTheLoginDialogAndTwoWrongPasswordsOfferTheMailPage() throws Exception {
		startGame();
		newUser("bob", "secret1");
		KTUser[] result = new KTUser[1];
		LoginManager.loginOrShowDialog(true, 0, (success, user, error) -> result[0] = user);
		idle();
		dialog = ShadowDialog.getLatestDialog();
		type(R.id.accountInput, "bob");
		type(R.id.passwordInput, "wrong12");
		click(R.id.loginButton);
		await(() -> "wrong password".equals(toast()));
		click(R.id.loginButton);
		await(() -> ShadowDialog.getLatestDialog() instanceof PromptDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.lanvotec_dialog_positive_button).performClick();
		idle();
		view(R.id.forgot_password_email);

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
	public void job3PhoneSignUpResetBySmsAndPhoneLogin() throws Exception {
		openProfileTab();
		click(R.id.loginOptionsButton);
		click(R.id.phoneLoginButton);
		type(R.id.phone_login_phone_input, "5550100");
		click(R.id.phone_login_send_code_button);
		await(() -> server.lastSmsCode("5550100") != null);
		type(R.id.phone_login_password_input, "secret1");
		type(R.id.phone_login_code_input, "000000".equals(server.lastSmsCode("5550100")) ? "111111" : "000000");
		click(R.id.phone_login_submit_button);
		await(() -> "wrong verify code".equals(toast()));
		type(R.id.phone_login_code_input, server.lastSmsCode("5550100"));
		click(R.id.phone_login_submit_button);
		awaitTop(ProfileEditPage.class);
		type(R.id.profile_nickname, "Carol");
		click(R.id.profile_submit);
		awaitTop(UserProfilePage.class);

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
		await(() -> shown(top().getContentView(), R.id.account_select_grid) != null);
		GridView grid = (GridView) view(R.id.account_select_grid);
		int pick = 0;
		while ((Integer.parseInt(((GameModel) grid.getAdapter().getItem(pick)).id) == CategoryRegistry.gameId) != right) {
			pick++;
		}
		grid.performItemClick(null, pick, pick);
		click(R.id.account_select_login_button);
	}

	@Test
	public void job5SavedAccountPassesTheGamePickAfterAFailure() throws Exception {
		startGame();
		savedAccount("erin");
		openProfileTab();
		assertEquals("erin", ((TextView) view(R.id.single_account_nickname)).getText().toString());
		click(R.id.account_login);
		pickGame(false);
		awaitTop(LoginFailedPage.class);
		assertEquals("Verification failed. 1 of 2 attempts left.", ((TextView) view(R.id.login_failed_text)).getText().toString());
		click(R.id.login_failed_try_other_button);
		pickGame(true);
		awaitTop(LoginFailedPage.class);
		click(R.id.login_failed_sync_button);
		awaitTop(UserProfilePage.class);
		assertEquals("Logged in as erin", toast());
		assertEquals("erin", LoginManager.getLoginUser().username);
	}

	@Test
	public void job4ForgotPasswordByMail() throws Exception {
		openProfileTab();
		newUser("dave", "secret1");
		click(R.id.emailBindButton);
		type(R.id.forgot_password_email, "dave@example");
		click(R.id.forgot_password_submit);
		assertEquals(game.getString(R.string.email_invalid), toast());
		type(R.id.forgot_password_email, "nobody@example.com");
		click(R.id.forgot_password_submit);
		await(() -> "no account has this e-mail address".equals(toast()));

		KTUser[] in = new KTUser[1];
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
		assertTrue(server.lastMail("dave@example.com").contains("dave"));
	}

	@Test
	public void job6SnsSignInWithProfileSyncThenLinking() throws Exception {
		startGame();
		KTError[] failed = new KTError[1];
		LoginManager.authorizeSns("standin_sns", (success, user, error) -> failed[0] = error);
		await(() -> failed[0] != null);
		assertEquals(150104, failed[0].code);

		KTUser[] in = new KTUser[1];
		LoginManager.authorizeSnsWithSync("standin_sns", "channel", true, (success, user, error) -> in[0] = user);
		await(() -> in[0] != null && "Stand-in user".equals(LoginManager.getLoginUser().nickname));
		String userId = LoginManager.getLoginUser().userId;
		LoginManager.logout();
		KTUser[] linked = new KTUser[1];
		LoginManager.linkSnsAccount("standin_sns", (success, user, error) -> linked[0] = user);
		await(() -> linked[0] != null);
		assertEquals(userId, LoginManager.getLoginUser().userId);
	}
}
