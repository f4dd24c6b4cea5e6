package com.elmetia.login;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.DialogUtils;
import com.elmetia.widget.TabPager;

/**
 * The window of the login flow: holds the pager of the login pages. The back key goes to the top
 * page; when no page is left, or on close, the dialog goes and "kt.login.dismiss" is posted.
 */
public class LoginDialog extends Dialog {

	private final TabPager pager;

	public LoginDialog(Context context, TabPager pager) {
		super(context);
		this.pager = pager;
		Window window = getWindow();
		// A window feature must be requested before any content is set, so it is done here, ahead
		// of addView.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Neither the back key nor an outside touch dismisses the dialog by itself; back is
		// handled below.
		setCancelable(false);
	}

	public void addView(View view) {
		setContentView(view);
	}

	@Override
	public void onBackPressed() {
		pager.onBack(getContext());
		// Closing once the last page is popped keeps an empty dialog from being shown.
		if (pager.getPageCount() == 0) {
			close(getContext());
		}
	}

	public void close(Context context) {
		// The pages are destroyed and the dialog is dismissed before the notice is posted, so
		// observers see the flow already gone.
		pager.destroy(context);
		DialogUtils.dismiss(this);
		NotificationCenter.postNotification("kt.login.dismiss");
	}
}
