package plugins.um4kt;

import android.content.Context;
import android.util.Log;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginExecutor;

import java.util.HashMap;

/**
 * Stand-in for the outside analytics plugin "um4kt" (an analytics service that cannot be had
 * here): every call (startSession, logEvent, endSession, setDebugLogEnabled, setChannel) is
 * written to the log instead of being reported.
 */
public class Um4ktPlugin implements KTPlugin {

	@Override
	public String getName(Context context) {
		return "um4kt";
	}

	@Override
	public int getPriority(Context context) {
		return 0;
	}

	@Override
	public Object getProperty(Context context, String key) {
		return null;
	}

	@Override
	public void execute(Context context, String method, HashMap<String, Object> params,
			KTPluginExecutor.Callback callback) {
		Log.i("um4kt", method + " " + params);
		if (callback != null) {
			callback.onExecutionSuccess(null);
		}
	}
}
