package com.ck.sdk.interfaces;

import com.ck.sdk.bean.ShareParams;

/**
 * Share plugin (plugin type 4).
 */
public interface IShare {

	/**
	 * Plugins are built with the activity from CKSDK.init, so share comes after init.
	 */
	public void share(ShareParams params);
}
