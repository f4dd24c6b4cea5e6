package com.jallano.cdws;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.community.CategoryRegistry;
import com.elmetia.core.ServerConfig;
import com.elmetia.server.CommunityServer;

import java.util.concurrent.Callable;

import org.cocos2dx.lua.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the game as the app does, with the community server stand-in as the community SDK's
 * server, for the community SDK's job tests; the game opens the community panel as Lua would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CommunityStart {
	protected CommunityServer server;
	protected AppActivity game;

	@Before
	public void startServer() throws Exception {
		server = new CommunityServer();
		// Each test gets a fresh server; baseUrl is static, so it points the SDK at the newest
		// one.
		ServerConfig.baseUrl = server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the game and waits for the community SDK's base info. */
	protected void startGame() throws Exception {
		game = Robolectric.buildActivity(AppActivity.class).setup().get();
		// Panels need the base info, so tests start only once it is in.
		await(() -> CategoryRegistry.isEnabled());
	}

	/** The game opens the community panel; returns its dialog. */
	protected Dialog openPanel() {
		AppActivity.openCommunity();
		idle();
		// openCommunity shows the panel as a dialog, so the latest dialog is the panel.
		return ShadowDialog.getLatestDialog();
	}

	/** The text view under view that shows text, or null. */
	protected static View find(View view, String text) {
		// Depth-first; the first match in child order wins.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds (requests run on their own threads). */
	protected static void await(Callable<Boolean> done) throws Exception {
		// Ten seconds at most; between polls the main looper runs, so results posted from request
		// threads are delivered.
		long end = System.currentTimeMillis() + 10000;
		// done runs on the test thread, so it may itself lay out or idle.
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle();
		}
	}
}
