package com.ck.testandroid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the ad plugin (package com.ck.sdk.ad.plugn, declared in AndroidManifest.xml beside
 * it), an outside ad service that the plugin host runs once the SDK has installed it. It shows no
 * ad: a plain screen says which ad type and position it was started for. The SDK's show broadcast
 * starts it for a banner, its close broadcast closes it; a tap closes it too, and a video closed
 * so counts as watched: it tells the SDK (com.example.TestPlugin.r1), which rewards the game.
 */
public class PluginMainActivity extends Activity {
	private static final String ACTION = "com.ck.sdk.ad.banner.action";
	private static final String[] TYPES = {"", "banner", "interstitial", "video"};

	private final BroadcastReceiver closer = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra("type", 0) == 2) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final int adtype = getIntent().getIntExtra("adtype", 0);
		TextView screen = new TextView(this);
		screen.setText("Ad plugin (stand-in): " + TYPES[adtype] + " ad, position " + getIntent().getIntExtra("adposition", 0));
		screen.setTextColor(Color.BLACK);
		screen.setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
		screen.setGravity(Gravity.CENTER);
		screen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adtype == 3) {
					sendBroadcast(new Intent("com.example.TestPlugin.r1"));
				}
				finish();
			}
		});
		setContentView(screen);
		registerReceiver(closer, new IntentFilter(ACTION));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(closer);
		super.onDestroy();
	}

	/**
	 * The plugin's receiver of the SDK's broadcasts: a show starts the screen for a banner.
	 */
	public static class AdReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra("type", 0) == 1) {
				context.startActivity(new Intent(context, PluginMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra("adtype", 1).putExtra("adposition", intent.getIntExtra("position", 0)));
			}
		}
	}
}
