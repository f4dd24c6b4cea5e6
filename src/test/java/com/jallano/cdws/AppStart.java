package com.jallano.cdws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.app.Dialog;

import com.ck.sdk.CKSDK;
import com.ck.server.CkServer;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.core.ServerConfig;
import com.elmetia.res.R;
import com.elmetia.server.CommunityServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a device would, with Robolectric as the device: the Application from the
 * manifest, then the launcher activity and each activity it starts, with the CK server stand-in as
 * the SDK's server; then, as the game's command would, the community panel and each of its tabs,
 * fed by the community server stand-in. Prints each screen's activity and visible texts, writes its
 * picture to target/screens/, and prints what the CK server got. Not a test (surefire leaves it out
 * by its name): mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + app.getClass().getName());
		CkServer server = new CkServer();
		// Set before any activity starts, so the SDK's calls reach this server.
		CKSDK.getInstance().getSDKParams().put("CK_SERVER_URL", server.start());
		System.out.println("CK server: " + CKSDK.getInstance().getSdkSwichUrl());
		CommunityServer community = new CommunityServer();
		// baseUrl is static and must be set before the panel opens.
		ServerConfig.baseUrl = community.start();
		System.out.println("Community server: " + ServerConfig.baseUrl);
		File screens = new File("target/screens");
		screens.mkdirs();
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// At most 10 started activities are followed, so screens that keep starting others cannot
		// loop forever.
		for (int n = 1; next != null && n <= 10; n++) {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, next).setup().get();
			// Runs what setup posted before the screen's texts are read.
			shadowOf(Looper.getMainLooper()).idle();
			List<String> texts = new ArrayList<>();
			collectTexts(activity.getWindow().getDecorView(), texts);
			if (ShadowToast.getLatestToast() != null) {
				texts.add("toast: " + ShadowToast.getTextOfLatestToast());
			}
			// Files are numbered in start order: the first screen, of type Foo, writes 01-Foo.png.
			File png = new File(screens, String.format("%02d-%s.png", n, type.getSimpleName()));
			save(activity.getWindow().getDecorView(), png);
			System.out.println("Screen " + n + ": " + type.getName() + " " + texts + " -> " + png);
			// Lets a screen that moves on by itself (the splash's 2 s) do so.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			// Null once no further activity was started, which ends the loop.
			next = shadowOf(app).getNextStartedActivity();
			if (next == null && activity instanceof AppActivity) {
				// The player taps the SDK's ad float view over the game once it is up: the ad plugin's video.
				ViewGroup content = activity.findViewById(android.R.id.content);
				// Waits up to 500 x 10 ms = 5 s for a second view beside the game's own content.
				for (int i = 0; i < 500 && content.getChildCount() < 2; i++) {
					Thread.sleep(10);
					shadowOf(Looper.getMainLooper()).idle();
				}
				// The last child is the latest added, taken as the float view.
				content.getChildAt(content.getChildCount() - 1).performClick();
				next = shadowOf(app).getNextStartedActivity();
			}
		}
		// Up to 300 x 10 ms = 3 s for the community SDK's base info before the panel opens.
		for (int i = 0; i < 300 && !CategoryRegistry.isEnabled(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AppActivity.openCommunity();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog panel = ShadowDialog.getLatestDialog();
		ViewGroup tabs = panel.findViewById(R.id.tab_bar);
		for (int tab = 0; tab < tabs.getChildCount(); tab++) {
			tabs.getChildAt(tab).performClick();
			// 50 x 10 ms gives each tab's requests, which run on their own threads, half a second
			// to answer.
			for (int i = 0; i < 50; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			List<String> texts = new ArrayList<>();
			collectTexts(panel.getWindow().getDecorView(), texts);
			File png = new File(screens, String.format("panel-tab%d.png", tab + 1));
			save(panel.getWindow().getDecorView(), png);
			System.out.println("Community panel, tab " + (tab + 1) + ": " + texts + " -> " + png);
		}
		community.stop();
		// The CK server's events arrive asynchronously; this polls for up to 2 s.
		for (int i = 0; i < 200 && server.getEvents().isEmpty(); i++) {
			Thread.sleep(10);
		}
		System.out.println("CK server got events: " + server.getEvents());
		server.stop();
	}

	private static void save(View view, File png) throws Exception {
		// The view must already be laid out: createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void collectTexts(View view, List<String> texts) {
		// A hidden view's texts, and those of all its children, are left out.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
