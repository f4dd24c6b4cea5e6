package com.elmetia.login;

import com.elmetia.open.KTAccountManager;
import com.elmetia.page.LifeCyclePage;

import java.util.Observer;

/**
 * How a login flow runs, handed from page to page under "login_settings": the close button, the
 * listener told of the result, the dialog and the first page holding the flow.
 */
public class LoginSettings {

	/** The flow may be closed by the user. */
	public boolean showCloseButton;
	public boolean skipCheck;
	public boolean autoDismiss;
	/** The login was asked for because the token expired. */
	public boolean tokenExpired;
	public int loginType;
	/** 1: the login dialog is closed when login finishes. */
	public int closeMode;
	/** 1: the phone pages' compact button layout. */
	public int layoutStyle;
	public int priority;
	public KTAccountManager.KTLoginListener listener;
	public LoginDialog dialog;
	/** The first page of the flow; dismissing it closes the flow. */
	public LifeCyclePage loginPage;
	public Observer observer;
}
