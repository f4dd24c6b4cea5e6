package plugins.share;

import android.app.Activity;
import android.util.Log;

import com.ck.sdk.bean.ShareParams;
import com.ck.sdk.interfaces.IShare;

/**
 * Stand-in for an outside share service (the game SDK's share plugin, type 4), which can't be had
 * here: each share it is handed is written to the log instead of being published.
 */
public class SharePlugin implements IShare {

	public SharePlugin(Activity activity) {
	}

	@Override
	public void share(ShareParams params) {
		Log.i("share", "share " + params);
	}
}
