/*
 * Shows a MainPanel inside a loading-capable dialog. The constructor attaches the panel to this
 * dialog, back presses are passed to the panel, and close dismisses the dialog, drops the panel
 * and posts a window-closed notification.
 */
package com.elmetia.core.panel;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.DialogUtils;

/**
 * This class is used as Dialog window. It delegates back presses to MainPanel, which is attached to the window.
 */
public class ControlledDialog extends LoadingDialog {

	private MainPanel controller;
	
	public ControlledDialog(Context context, MainPanel controller) {
		super(context);
		this.controller = controller;
		this.controller.attachTo(this);
	}

	@Override
	public void close(Context ctx) {
		DialogUtils.dismiss(this);
		controller = null;
		// Observers registered with NotificationCenter for "elmetia.window.closed" learn here that
		// this dialog has gone.
		NotificationCenter.postNotification("elmetia.window.closed");
	}

	@Override
	public void onBackPressed() {
		controller.onBackPressed(getContext());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnDismissListener listener = new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		};
		this.setOnDismissListener(listener);
	}
}
