package plugins.sns;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.util.SysUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for an outside social-network plugin (sign-in, friends and sharing), a service that
 * cannot be had here. "authorize" signs this device's user in, under an id made from the device id;
 * "requestUserInfo" describes that user while signed in, and "requestFriends" gives that user's
 * friends as listed in friends; "postStatus" writes the post to the log instead of publishing it;
 * "logout" signs out.
 */
public class SnsPlugin implements KTPlugin {

	private static final String NAME = "standin_sns";

	private boolean signedIn;

	/** The signed-in user's friends on this network, as a test or the start sets them. */
	public static final ArrayList<KTSNSUser> friends = new ArrayList<KTSNSUser>();

	@Override
	public String getName(Context context) {
		return NAME;
	}

	@Override
	public int getPriority(Context context) {
		return 0;
	}

	@Override
	public Object getProperty(Context context, String key) {
		if ("actions".equals(key)) {
			return new String[] { "authorize", "requestUserInfo", "requestFriends", "postStatus", "logout" };
		} else if ("regions".equals(key)) {
			return new String[] { "China", "International" };
		} else if ("targets".equals(key)) {
			return new String[] { NAME };
		} else if ("name".equals(key) || ("name." + NAME).equals(key)) {
			return "Stand-in network";
		} else if (key.startsWith("icon.")) {
			return new ColorDrawable(0xFF3B5998);
		}
		return null;
	}

	@Override
	public void execute(Context context, String method, HashMap<String, Object> params,
			KTPluginExecutor.Callback callback) {
		String userId = NAME + "-" + SysUtils.generateDeviceId(context);
		Object result = null;
		KTPluginError error = null;
		if ("authorize".equals(method)) {
			signedIn = true;
			result = new KTSNSAccount(NAME, userId);
		} else if ("requestUserInfo".equals(method) || "requestFriends".equals(method)) {
			if (signedIn) {
				result = "requestFriends".equals(method) ? new ArrayList<KTSNSUser>(friends)
						: new KTSNSUser(NAME, userId, "Stand-in user", null, null, null, 0);
			} else {
				error = new KTPluginError(11009, "Not signed in", "Nobody is signed in to " + NAME, "Sign in first");
			}
		} else if ("postStatus".equals(method)) {
			Log.i(NAME, "post to " + params.get("target") + ": " + params.get("title") + " | "
					+ params.get("content") + " | " + params.get("link"));
		} else if ("logout".equals(method)) {
			signedIn = false;
		} else {
			error = new KTPluginError(11005, "Unsupported", NAME + " has no method " + method, null);
		}
		if (callback != null) {
			if (error == null) {
				callback.onExecutionSuccess(result);
			} else {
				callback.onExecutionFailure(error);
			}
		}
	}
}
