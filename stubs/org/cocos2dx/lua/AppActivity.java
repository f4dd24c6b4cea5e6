package org.cocos2dx.lua;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.ck.sdk.CKSDK;
import com.elmetia.chat.KTChatGroupManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.redeem.ui.DialogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Cocos2d-x Lua game activity (the engine host). There is no engine or game here:
 * it shows a plain screen and does the host's part only: it makes the SDK listener the Lua side
 * pays through (iapListener), registers it with CKSDK and hands CKSDK itself; it starts the
 * community SDK (ElmeTia) with itself and opens its panel or guild chat when Lua asks (openCommunity,
 * openGroupChat); and the calls a real game passes into Lua are recorded in luaCalls.
 */
public class AppActivity extends Activity {

	public static final List<String> luaCalls = new ArrayList<String>();

	public SmsIAPListener iapListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView screen = new TextView(this);
		screen.setText("Cocos2d-x Lua game (stand-in)");
		screen.setTextColor(Color.WHITE);
		screen.setBackgroundColor(Color.rgb(0x1B, 0x5E, 0x20));
		screen.setGravity(Gravity.CENTER);
		setContentView(screen);
		iapListener = new SmsIAPListener(this);
		CKSDK.getInstance().setSDKListener(iapListener);
		CKSDK.getInstance().init(this);
		ElmeTia.init(this);
	}

	/** Called from Lua when the player opens the community. */
	public static void openCommunity() {
		ElmeTia.show();
	}

	/** Called from Lua when the player opens the redeem code dialog. */
	public static void openRedeem() {
		DialogManager.showDialog(0);
	}

	/** Called from Lua when the player opens the guild chat of a game code. */
	public static void openGroupChat(int skin, String gameCode) {
		KTChatGroupManager.initChatGroupView(skin, gameCode);
	}

	public static void runNativeEGamePaySucceed(String productId) {
		luaCalls.add("paySucceed " + productId);
	}

	public static void runNativeEGamePayFailed() {
		luaCalls.add("payFailed");
	}
}
