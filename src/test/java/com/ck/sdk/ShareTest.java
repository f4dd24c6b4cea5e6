/*
 * Checks that CKShare.share reaches the share plugin by reading the first share-tag log line,
 * "share " plus the params' toString.
 */
package com.ck.sdk;

import static org.junit.Assert.assertEquals;

import com.ck.sdk.bean.ShareParams;
import com.ck.sdk.plugin.CKShare;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * A share the game starts, through the share plugin.
 */
public class ShareTest extends GameStart {

	@Test
	public void aShareReachesTheSharePlugin() throws Exception {
		startGame();
		ShareParams params = new ShareParams();
		CKShare.getInstance().share(params);
		assertEquals("share " + params, ShadowLog.getLogsForTag("share").get(0).msg);
	}
}
