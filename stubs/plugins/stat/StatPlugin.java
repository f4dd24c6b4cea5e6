package plugins.stat;

import android.app.Activity;
import android.util.Log;

import com.ck.sdk.PayParams;
import com.ck.sdk.interfaces.IStat;

/**
 * Stand-in for an outside analytics service (the game SDK's stat plugin, type 7), which can't be
 * had here: each call is written to the log instead of being reported.
 */
public class StatPlugin implements IStat {

	public StatPlugin(Activity activity) {
	}

	@Override
	public void init() {
		Log.i("stat", "init");
	}

	@Override
	public void login(String channelname) {
		Log.i("stat", "login " + channelname);
	}

	@Override
	public void register(String channelname) {
		Log.i("stat", "register " + channelname);
	}

	@Override
	public void payStart(PayParams data) {
		Log.i("stat", "payStart " + data.getProductId() + " " + data.getPrice());
	}

	@Override
	public void paySucess(PayParams data) {
		Log.i("stat", "paySucess " + data.getProductId() + " " + data.getPrice());
	}

	@Override
	public void setEvent(String event) {
		Log.i("stat", "setEvent " + event);
	}

	@Override
	public void exit() {
		Log.i("stat", "exit");
	}
}
