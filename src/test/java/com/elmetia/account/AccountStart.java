package com.elmetia.account;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.account.api.AccountApi;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.community.FriendModel;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.login.LoginManager;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.R;
import com.elmetia.widget.TabPager;
import com.jallano.cdws.CommunityStart;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The account jobs' start: the game, the panel's profile tab and the views a user works. */
public abstract class AccountStart extends CommunityStart {
	protected TabPager pager;
	protected Dialog dialog;
	protected Dialog panel;

	@Before
	public void noLoginUser() {
		// Each test starts logged out, so the profile tab opens on the login pages.
		LoginManager.setLoginUserAndSave(null, false);
	}

	/** Starts the game and opens the panel's profile tab; the login page shows while logged out. */
	protected void openProfileTab() throws Exception {
		startGame();
		panel = openPanel();
		ViewGroup tabs = panel.findViewById(R.id.tab_bar);
		// The profile tab is the tab bar's last child.
		tabs.getChildAt(tabs.getChildCount() - 1).performClick();
		idle();
		pager = PanelManager.getTabWidget();
	}

	/** A user the server holds, made as the register page makes one; the server's reply. */
	protected static FriendModel newUser(String name, String password) throws Exception {
		FriendModel[] made = new FriendModel[1];
		AccountApi.registerByNickname(name, password, (request, success, model, error) -> made[0] = (FriendModel) model);
		await(() -> made[0] != null);
		return made[0];
	}

	protected LifeCyclePage top() {
		return (LifeCyclePage) pager.getTopPage();
	}

	/** The shown view id in the login dialog, else in the top page of the panel. */
	protected View view(int id) {
		// Once a test sets dialog, all lookups go there, not to the panel.
		View v = shown(dialog != null ? dialog.getWindow().getDecorView() : top().getContentView(), id);
		assertNotNull("no view " + id + " in " + (dialog != null ? dialog : top()), v);
		return v;
	}

	protected static View shown(View v, int id) {
		// Only VISIBLE counts. A hidden view's whole subtree is skipped, so a visible view under a
		// hidden parent is not found.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v.getId() == id) {
			return v;
		}
		// Depth-first; the first match wins.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = shown(((ViewGroup) v).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected void type(int id, String text) {
		((TextView) view(id)).setText(text);
		idle();
	}

	protected void click(int id) {
		// performClick calls the listener even on a disabled view, so the check stops a test from
		// clicking what a user could not.
		assertTrue(view(id).isEnabled());
		view(id).performClick();
		idle();
	}

	/** Picks the item called title in the popup menu that is showing. */
	protected static void pickMenuItem(String title) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The menu rows are the first child of the popup's content view.
		ViewGroup rows = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// The first TextView found depth-first in a row is taken as its title.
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

	protected void awaitTop(Class<?> page) throws Exception {
		await(() -> page.isInstance(top()));
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The photo the avatar button asks for comes back from the camera. */
	protected void takePhoto(Activity host) {
		// The avatar click started GetPhotoActivity. It is built from that intent, then its camera
		// request is answered with RESULT_OK and a 40×30 bitmap under "data".
		Intent asked = shadowOf(host).getNextStartedActivity();
		Activity photo = Robolectric.buildActivity(GetPhotoActivity.class, asked).setup().get();
		Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
		shadowOf(photo).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		idle();
	}
}
