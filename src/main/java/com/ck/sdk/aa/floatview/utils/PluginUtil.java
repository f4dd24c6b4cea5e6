/*
 * Checks the plugin host for the ad plugin's package and, when it is absent, copies the APK
 * shipped in assets to the app's files directory and installs it from there; an I/O or host
 * failure is only logged.
 */
package com.ck.sdk.aa.floatview.utils;

import android.app.Activity;
import android.os.RemoteException;

import com.ck.sdk.utils.LogUtil;
import com.morgoo.droidplugin.pm.PluginManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes the ad plugin ready in the plugin host: installs the plugin APK shipped in assets
 * (ck_ad_plugin.apk) when the host doesn't hold the plugin yet.
 */
public class PluginUtil {
	private static final String TAG = "PluginUtil";
	private static final String AD_PLUGIN_PACKAGE = "com.ck.sdk.ad.plugn";
	private static final String AD_PLUGIN_APK = "ck_ad_plugin.apk";
	private static PluginUtil instance;

	public static PluginUtil getInstance() {
		if (instance == null) {
			instance = new PluginUtil();
		}
		return instance;
	}

	public void init(Activity activity) {
		try {
			// Any package info counts as installed, so a different APK in assets is never
			// installed over one the host already holds.
			if (PluginManager.getInstance().getPackageInfo(AD_PLUGIN_PACKAGE, 0) != null) {
				return;
			}
			// The host installs from a file path, so the asset must first be written out to disk.
			File apk = new File(activity.getFilesDir(), AD_PLUGIN_APK);
			InputStream in = activity.getAssets().open(AD_PLUGIN_APK);
			OutputStream out = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
			PluginManager.getInstance().installPackage(apk.getAbsolutePath(), 0);
		} catch (IOException e) {
			LogUtil.e(TAG, "no ad plugin to install: " + e);
		} catch (RemoteException e) {
			LogUtil.e(TAG, "the plugin host failed: " + e);
		}
	}
}
