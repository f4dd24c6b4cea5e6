package com.elmetia.core;

/**
 * Switches of the community SDK's parts, set at start from the app's settings and the server's
 * base info.
 */
public class Flags {
	/**
	 * Every flag is false until the start sets it. They are plain fields with no locking.
	 */
	public static boolean enabled;
	public static boolean communityEnabled;
	public static boolean newHomeEnabled;
	public static boolean topicEnabled;
	public static boolean chatEnabled;
	public static boolean friendEnabled;
	public static boolean pluginEnabled;
	public static boolean snsInviteEnabled;
	public static boolean strongNoticeEnabled;
	public static boolean advancedEnabled;
	public static boolean sectionsEnabled;
	public static boolean extendedEnabled;
	public static boolean isMoreGameEnable;
	public static boolean useIntentLaunch;
	public static boolean keepCurrentModule;
	public static boolean messageBoxMode;
	public static boolean showCloseButton;
	public static boolean rootPage;
	public static boolean fullScreen;
}
