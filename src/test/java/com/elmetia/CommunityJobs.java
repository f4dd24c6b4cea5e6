package com.elmetia;

import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.elmetia.community.CategoryRegistry;
import com.elmetia.community.FriendModel;
import com.elmetia.core.CoreState;
import com.elmetia.core.ServerConfig;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.login.LoginManager;
import com.elmetia.notice.NoticeArrayStack;
import com.elmetia.notice2.NoticeManager;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.server.CommunityServer;
import com.jallano.cdws.CommunityStart;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/**
 * The game's start for the jobs of the panel, hot page, message box and notices: the SDK's
 * process-wide state is set back first, as in a fresh process.
 */
public abstract class CommunityJobs extends CommunityStart {

	@Before
	public void freshProcess() {
		// Off until this test's server sends its base info, so startGame waits for it.
		CategoryRegistry.parse("{\"enabled\": \"off\"}");
		// These are process-wide statics that survive between tests in one JVM; each test clears
		// them to start as a fresh process would.
		CoreState.getInstance().rewards.clear();
		CoreState.activeNotices.clear();
		CoreState.pendingNotices.clear();
		NoticeManager.reset();
		NoticeArrayStack.getInstance().getBannerNotices().clear();
		NoticeArrayStack.getInstance().getInterstitialNotices().clear();
	}

	/**
	 * The game closes the panel, destroying its pages: a page left open would still hear the next
	 * test's login (the message box reloads then and marks its messages read).
	 */
	@After
	public void closePanel() {
		PanelManager.dismiss();
		idle();
	}

	/** The seed of the server stand-in, for a test to change before restartServer. */
	protected static JSONObject seed() throws Exception {
		// The path is relative to the working directory of the test run.
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/com/elmetia/server/seed.json")), "UTF-8"));
	}

	protected void restartServer(JSONObject seed) throws Exception {
		server.stop();
		// A new server gets a new URL, so ServerConfig.baseUrl must follow it, or requests would
		// go to the stopped one.
		server = new CommunityServer(seed);
		ServerConfig.baseUrl = server.start();
	}

	/** The game logs its player in. */
	protected static FriendModel login() throws Exception {
		// No callback: the login is detected by polling isLoggedIn.
		LoginManager.loginGameUser("player1", null);
		await(() -> LoginManager.isLoggedIn());
		return LoginManager.getLoginUser();
	}

	protected static LifeCyclePage topPage() {
		return (LifeCyclePage) PanelManager.getTabWidget().getTopPage();
	}

	/** Taps the view showing text in the front window (a dialog, a popup menu). */
	protected static void tap(String text) throws Exception {
		List<View> windows = windows();
		// mViews lists the windows in the order they were added, so the last is the front one.
		View view = find(windows.get(windows.size() - 1), text);
		assertNotNull(text, view);
		// Climbs from the text to the first clickable ancestor, since the text view itself may not
		// take clicks. Some ancestor must be clickable, or the climb leaves the view tree and the
		// cast fails.
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
		idle();
	}

	@SuppressWarnings("unchecked")
	private static List<View> windows() throws Exception {
		// Reads the hidden list of every window added through WindowManager; dialogs and popups
		// are not in the activity's view tree.
		Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
		Field views = global.getClass().getDeclaredField("mViews");
		views.setAccessible(true);
		return (List<View>) views.get(global);
	}
}
