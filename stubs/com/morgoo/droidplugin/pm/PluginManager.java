package com.morgoo.droidplugin.pm;

import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for DroidPlugin's PluginManager, the client of the plugin host's service. There is no
 * plugin service here: the host counts as connected once the application has started it
 * (PluginHelper), before any plugin listens, so it never calls a connection back; it holds the
 * plugins installed in it while the app runs. No plugin APK ships here, so none is installed unless
 * a test installs one's package.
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
		installPackage(info);
		return 1;
	}

	/**
	 * For tests: installs a plugin by its package, as installPackage does from its APK.
	 */
	public void installPackage(PackageInfo info) {
		plugins.put(info.packageName, info);
	}
}
