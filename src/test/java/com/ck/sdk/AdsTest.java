/*
 * Drives the SDK's ad flow from a started game: the stored remote config, which ads the plugin
 * starts for each load or store exit, the reward a finished video pays, and closing an open ad on
 * exit. Started ad activities are read back from Robolectric's record of started intents and built
 * for real, so their screens can be clicked.
 */
package com.ck.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ck.sdk.plugin.CKAd;
import com.ck.sdk.plugin.CKPay;
import com.ck.sdk.plugin.CKUser;
import com.ck.sdk.utils.files.SPUtil;
import com.ck.testandroid.PluginMainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Remote config, ads and the exit.
 */
public class AdsTest extends GameStart {

	@Test
	public void remoteConfigIsStoredAndTakenByTheAdPlugin() throws Exception {
		startGame();
		// The remote config is stored as JSON text under cfgparam; ad_config holds the ad plugin's
		// own part.
		JSONObject cfgparam = new JSONObject(SPUtil.getString(game, "cfgparam", null));
		assertTrue(cfgparam.getJSONObject("ad").getJSONObject("result").getBoolean("showAD"));
		assertEquals(-1, cfgparam.getJSONObject("androidAdPlugin").getInt("resultCode"));
		JSONObject adConfig = new JSONObject(SPUtil.getString(game, "ad_config", null));
		assertEquals("6,7,8,9", adConfig.getJSONObject("config").getString("banner"));
		// The ad plugin has read it: its float view, due after keepOnceTime (0 minutes), is up.
		assertEquals("视频", ((Button) floatView()).getText().toString());
	}

	@Test
	public void theAdPluginShowsWhatTheConfigAllowsAndAVideoRewardsTheGame() throws Exception {
		startGame();
		CKAd.getInstance().loadAd(1, 8);
		CKAd.getInstance().loadAd(1, 2);
		// Lets the main thread run what the loads posted.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 4; i++) {
			CKUser.getInstance().exitStore();
		}
		shadowOf(Looper.getMainLooper()).idle();
		List<String> ads = new ArrayList<>();
		// Drains every started intent; adding at index 0 reverses the order they come out in, each
		// kept as adtype/adposition.
		for (Intent ad; (ad = shadowOf(game.getApplication()).getNextStartedActivity()) != null;) {
			ads.add(0, ad.getIntExtra("adtype", 0) + "/" + ad.getIntExtra("adposition", 0));
		}
		// Position 2 has no banner; the store's exit (1) gives a video every fourth time (interstitialTimesChangeVideo 3).
		assertEquals(Arrays.asList("1/8", "2/1", "2/1", "2/1", "3/1"), ads);

		List<Integer> rewards = new ArrayList<>();
		// Collects each amount the reward listener is given.
		CKPay.getInstance().setRewardListener(rewards::add);
		floatView().performClick();
		Activity video = startedAd();
		assertEquals("Ad plugin (stand-in): video ad, position 4", screen(video).getText().toString());
		// Clicking the ad's screen ends the video: it pays 2 and finishes.
		screen(video).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(2), rewards);
		assertTrue(video.isFinishing());
	}

	@Test
	public void exitShowsTheGamesExitAndClosesTheAd() throws Exception {
		startGame();
		floatView().performClick();
		Activity ad = startedAd();
		List<String> exits = new ArrayList<>();
		// The exit callback must run once, and the open ad must be closing.
		CKUser.getInstance().exit(() -> exits.add("exit"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("exit"), exits);
		assertTrue(ad.isFinishing());
	}

	private Activity startedAd() {
		Intent intent = shadowOf(game.getApplication()).getNextStartedActivity();
		assertEquals("com.ck.testandroid.PluginMainActivity", intent.getComponent().getClassName());
		// setup() runs create, start and resume, so the ad's views exist.
		return Robolectric.buildActivity(PluginMainActivity.class, intent).setup().get();
	}

	private static TextView screen(Activity ad) {
		// The ad's first content view, the one clicked to end it.
		return (TextView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
	}
}
