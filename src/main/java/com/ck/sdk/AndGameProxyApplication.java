/*
 * Application hook that, once per process, loads the native library megjb, but only in the main
 * process. The main process is the one whose name equals the package name, found by matching this
 * pid against ActivityManager's running-process list. The attach and configuration-change
 * callbacks do nothing.
 */
package com.ck.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.ck.sdk.utils.LogUtil;

public class AndGameProxyApplication implements IApplicationListener {
	
	/**
	 * Static guard so repeated onProxyCreate calls return early; it is set before loading, so a
	 * failed load is not retried.
	 */
	private static boolean init = false;

	
	@Override
	public void onProxyAttachBaseContext(Context base) {
		
	}

	@Override
	public void onProxyCreate() {
		if (init) {
			return;
		}
		init = true;
		LogUtil.i("CKSDK", "AndGameProxyApplication.onProxyCreate.......");

		try {
			if (isMainProcess()) {
				System.loadLibrary("megjb");
			}
		} catch (Throwable thr) {
			Log.e("CKSDK", "AndGameProxyApplication load megjb error", thr);
		}
	}

	@Override
	public void onProxyConfigurationChanged(Configuration newConfig) {
		
	}
	
	/**
	 * 获取当前进程的名称
	 * 
	 * @param context
	 * @return
	 */
	private String getCurProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
				.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		// Returned when no running entry matches the pid; isMainProcess then reports not main,
		// since equals(null) is false.
		return null;
	}

	private boolean isMainProcess() {
		String curProcessName = getCurProcessName(CKSDK.getInstance().getApplication());
		String packageName = CKSDK.getInstance().getApplication().getPackageName();
		
		LogUtil.i("CKSDK", "AndGameProxyApplication.curProcessName == "
				+ curProcessName);
		LogUtil.i("CKSDK", "AndGameProxyApplication.packageName == "
				+ packageName);

		if (packageName.equals(curProcessName)) {
			LogUtil.i("CKSDK", "AndGameProxyApplication......主进程");
			return true;
		}

		LogUtil.i("CKSDK", "AndGameProxyApplication......不是主进程");
		return false;
	}
	
}
