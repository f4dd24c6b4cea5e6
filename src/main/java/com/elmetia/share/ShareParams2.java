package com.elmetia.share;

import com.lanvotec.plugin.KTPluginExecutor;

/**
 * What a share posts and reports, filled by the page that shares and read by ShareHelper.
 */
public class ShareParams2 {
	/** The text posted. */
	public String content;
	/** The post's title; empty posts the app's name. */
	public String title;
	public String url;
	/** An image to post: a URL, a local path, a Bitmap or bytes. */
	public Object image;
	/** The shared topic's id, reported to the server when a reward is asked for. */
	public String contentId;
	/** Analytics events sent when sharing starts and when it succeeds. */
	public String clickEvent, successEvent;
	/** Adds the networks' invite-friends targets to the menu. */
	public boolean inviteFriends;
	/** Reports the share to the server (contentId) for its reward. */
	public boolean requestReward;
	public boolean autoShare, editable;
	/** Told of the plugin's result. */
	public KTPluginExecutor.Callback callback;
}
