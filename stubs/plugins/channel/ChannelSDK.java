package plugins.channel;

import android.app.Activity;

import com.ck.sdk.CKSDK;
import com.ck.sdk.InitResult;
import com.ck.sdk.adapter.CKSDKAdapter;
import com.ck.sdk.interfaces.ExitIAPListener;
import com.ck.sdk.interfaces.IUser;
import com.ck.sdk.utils.DeviceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a channel's sign-in SDK (the game SDK's user plugin, type 1), which can't be had
 * here; a channel adapter like com.ck.sdk.AndGameSDK. Made, it hands CKSDK the init result; login
 * signs this device's user in to the channel, under an id made from the device id, and logs it in
 * to the CK server, whose uid and token go to the game; exit hands the game its own exit dialog;
 * the other calls do nothing.
 */
public class ChannelSDK extends CKSDKAdapter implements IUser {

	private final Activity activity;

	public ChannelSDK(Activity activity) {
		this.activity = activity;
		CKSDK.getInstance().onInitResult(new InitResult());
	}

	@Override
	public void login() {
		JSONObject verifyInfo = new JSONObject();
		try {
			verifyInfo.put("userId", "channel-" + DeviceUtil.getIMEI(activity));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		loginToCKServer(verifyInfo, activity);
	}

	@Override
	public void login(String customData) {
		login();
	}

	@Override
	public void exit(ExitIAPListener listener) {
		listener.showExit();
	}

	@Override
	public void asyncAction(String msg, int type) {
	}

	@Override
	public boolean isMusicEnabled() {
		return false;
	}

	@Override
	public boolean isSupportLogout() {
		return false;
	}

	@Override
	public void logout() {
	}
}
