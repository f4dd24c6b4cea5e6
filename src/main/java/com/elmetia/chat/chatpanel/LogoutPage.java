/*
 * Shows a centred notice that the chat login has ended, under a dialog header with a close button.
 * It keeps no state and waits for no reply; the content is shown as soon as the view is made.
 */
package com.elmetia.chat.chatpanel;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.Res;

/**
 * Shown over a chat page when the chat login ended: it says so, and closes like any page.
 */
public class LogoutPage extends LifeCyclePage {

	public LogoutPage(Context context) {
		super(context);
	}

	@Override
	protected View createHeaderView(Context context) {
		DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
		params.showCloseButton = true;
		return DialogViewFactory.buildDialogView(context, this, params);
	}

	@Override
	protected View createContent(Context context) {
		TextView text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		// The 32 pixels of padding on each side keep the centred text off the dialog's edges.
		text.setPadding(32, 32, 32, 32);
		text.setText(Res.ResString.chat_logged_out_notice);
		return text;
	}

	@Override
	protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		// Nothing is loaded, so the content is shown at once.
		showContent();
	}

	@Override
	protected int getLayoutId() {
		return 0;
	}
}
