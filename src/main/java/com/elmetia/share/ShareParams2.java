package com.elmetia.share;

import com.lanvotec.plugin.KTPluginExecutor;

/**
 * What ShareHelper shares: the text, title and image, the analytics events of the share's start
 * and success, whether to offer inviting friends, and whether a shared topic (topicType, its id)
 * earns the reward; callback hears the outcome.
 */
public class ShareParams2 {
	public String content;
	public String title;
	public Object image;
	public String startEvent;
	public String successEvent;
	public boolean inviteFriends;
	public boolean requestReward;
	public String topicType;
	public KTPluginExecutor.Callback callback;
}
