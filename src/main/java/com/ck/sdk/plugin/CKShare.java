/*
 * Lazily created singleton that loads the share plugin with factory type 4 and posts share
 * requests to the UI thread.
 */
package com.ck.sdk.plugin;

import com.ck.sdk.CKSDK;
import com.ck.sdk.PluginFactory;
import com.ck.sdk.bean.ShareParams;
import com.ck.sdk.interfaces.IShare;
import com.ck.sdk.utils.LogUtil;

public class CKShare {
	
	private static CKShare instance;
	
	private IShare sharePlugin;
	
	private CKShare() {
	}
	
	public static CKShare getInstance() {
		if (instance == null) {
			instance = new CKShare();
		}
		return instance;
	}

	/**
	 * Logs an error and returns false when init was not called or the factory returned null, so
	 * share then does nothing.
	 */
	private boolean isPluginInited() {
		if (sharePlugin == null) {
			LogUtil.e("CKSDK", "The share plugin is not inited or inited failed.");
			return false;
		}
		return true;
	}

	public void init() {
		sharePlugin = (IShare) PluginFactory.getInstance().initPlugin(4);
	}

	public void share(final ShareParams tempParams) {
        if (isPluginInited()){
            CKSDK.getInstance().getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sharePlugin.share(tempParams);
                }
            });
        }
		
	}
}
