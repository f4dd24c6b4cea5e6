package com.morgoo.droidplugin.pm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageParser;
import android.os.RemoteException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for DroidPlugin's PluginManager, the client of the plugin host's service. There is no
 * plugin service here: the host counts as connected once the application has started it
 * (PluginHelper), before any plugin listens, so it never calls a connection back; it holds the
 * plugins installed in it while the app runs and, as the host does, registers the receivers their
 * manifests declare. A plugin's code is in the app already (the ad plugin's stand-in), so none is
 * loaded from its APK.
 */
public class PluginManager {
	private static final PluginManager instance = new PluginManager();

	private final Map<String, PackageInfo> plugins = new HashMap<String, PackageInfo>();
	private Context context;

	public static PluginManager getInstance() {
		return instance;
	}

	public void connect(Context context) {
		this.context = context;
		plugins.clear();
	}

	public boolean isConnected() {
		return context != null;
	}

	public void addServiceConnection(ServiceConnection connection) {
	}

	public PackageInfo getPackageInfo(String packageName, int flags) throws RemoteException {
		if (!isConnected()) {
			throw new RemoteException("plugin service not connected");
		}
		return plugins.get(packageName);
	}

	public int installPackage(String filepath, int flags) throws RemoteException {
		PackageInfo info = isConnected() ? context.getPackageManager().getPackageArchiveInfo(filepath, 0) : null;
		if (info == null) {
			throw new RemoteException("can't install " + filepath);
		}
		try {
			for (PackageParser.Activity receiver : new PackageParser().parsePackage(new File(filepath), 0).receivers) {
				BroadcastReceiver instance = (BroadcastReceiver) Class.forName(receiver.className).newInstance();
				for (IntentFilter filter : receiver.intents) {
					context.registerReceiver(instance, filter);
				}
			}
		} catch (Exception e) {
			throw new RemoteException("can't start the receivers of " + filepath + ": " + e);
		}
		plugins.put(info.packageName, info);
		return 1;
	}
}
