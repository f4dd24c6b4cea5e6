package com.ck.sdk;

import android.content.Context;
import android.content.res.Configuration;

/**
 * A part of the SDK that takes part in the application's lifecycle; CKApplication forwards its
 * own calls to each one listed in the settings (CK_APPLICATION_PROXY).
 */
public interface IApplicationListener {

	public void onProxyCreate();

	/**
	 * Called for every proxy before any onProxyCreate, in the listed order.
	 */
	public void onProxyAttachBaseContext(Context base);

	public void onProxyConfigurationChanged(Configuration newConfig);
}
