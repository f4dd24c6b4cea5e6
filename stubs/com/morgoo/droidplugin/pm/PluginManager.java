package com.morgoo.droidplugin.pm;

import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

/**
 * Stand-in for DroidPlugin's PluginManager, the client of the plugin host's service. There is no
 * plugin service here: it never connects, so it never calls a connection back, and its remote
 * calls fail as they do while disconnected.
 */
public class PluginManager {
	private static final PluginManager instance = new PluginManager();

	public static PluginManager getInstance() {
		return instance;
	}

	public boolean isConnected() {
		return false;
	}

	public void addServiceConnection(ServiceConnection connection) {
	}

	public PackageInfo getPackageInfo(String packageName, int flags) throws RemoteException {
		throw new RemoteException("plugin service not connected");
	}

	public int installPackage(String filepath, int flags) throws RemoteException {
		throw new RemoteException("plugin service not connected");
	}
}
