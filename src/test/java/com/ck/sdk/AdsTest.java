package com.ck.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.ck.sdk.plugin.CKAd;
import com.ck.sdk.plugin.CKPay;
import com.ck.sdk.plugin.CKUser;
import com.ck.sdk.utils.files.SPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Remote config, ads and the exit.
 */
public class AdsTest extends GameStart {

	@Test
	public void remoteConfigIsStoredAndTakenByTheAdPlugin() throws Exception {
		startGame();
		JSONObject cfgparam = new JSONObject(SPUtil.getString(game, "cfgparam", null));
		assertTrue(cfgparam.getJSONObject("ad").getJSONObject("result").getBoolean("showAD"));
		assertEquals(-1, cfgparam.getJSONObject("androidAdPlugin").getInt("resultCode"));
		JSONObject adConfig = new JSONObject(SPUtil.getString(game, "ad_config", null));
		assertEquals("6,7,8,9", adConfig.getJSONObject("config").getString("banner"));
		// The ad plugin has read it: its float view, due after keepOnceTime (0 minutes), is up.
		assertEquals("视频", ((Button) floatView()).getText().toString());
	}

	@Test
	public void adsFollowTheConfigAndAVideoRewardsTheGame() throws Exception {
		startGame();
		CKAd.getInstance().loadAd(1, 8);
		CKAd.getInstance().loadAd(1, 2);
		List<Intent> banners = adBroadcasts();
		assertEquals(1, banners.size());
		assertEquals(1, banners.get(0).getIntExtra("type", 0));
		assertEquals(8, banners.get(0).getIntExtra("position", 0));

		List<Integer> rewards = new ArrayList<>();
		CKPay.getInstance().setRewardListener(rewards::add);
		installAdPlugin();
		floatView().performClick();
		Intent video = shadowOf(game.getApplication()).getNextStartedActivity();
		assertEquals("com.ck.testandroid.PluginMainActivity", video.getComponent().getClassName());
		assertEquals(3, video.getIntExtra("adtype", 0));
		assertEquals(4, video.getIntExtra("adposition", 0));
		// The ad plugin tells it has shown the video.
		game.sendBroadcast(new Intent("com.example.TestPlugin.r1"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(2), rewards);
	}

	@Test
	public void exitShowsTheGamesExitAndClosesTheAd() throws Exception {
		startGame();
		installAdPlugin();
		floatView().performClick();
		List<String> exits = new ArrayList<>();
		CKUser.getInstance().exit(() -> exits.add("exit"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("exit"), exits);
		Intent close = adBroadcasts().get(0);
		assertEquals(2, close.getIntExtra("type", 0));
		assertEquals(11, close.getIntExtra("position", 0));
	}
}
