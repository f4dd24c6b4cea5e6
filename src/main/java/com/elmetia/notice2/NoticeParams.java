package com.elmetia.notice2;

import com.elmetia.open.KTAccountManager;

/**
 * How a notice dialog is shown: with a close button, cancelable, mode 1 on a light background;
 * the listener told when the user cancels, and the dialog once it is built.
 */
public class NoticeParams {
	public boolean showClose;
	public boolean cancelable;
	/**
	 * 1 means the light background, the same mode that showInterstitialNotification takes.
	 */
	public int mode;
	public KTAccountManager.KTLoginListener loginListener;
	public NoticeDialog dialog;
}
