/*
 * Shows the outcome of an account verification, picking the success or failure layout from the
 * secure_result intent extra. On failure it fills the layout text with the remaining tries out of
 * 2 and switches between an attempts row and an exhausted notice. The sync button finishes login
 * and toasts the user's nickname, and the try-other button calls onEnter. Cancel, the exhausted
 * notice and back all dismiss to the configured login page and post kt.sso.failure, which
 * AccountSelectPage2 also observes.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.elmetia.community.UserItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.Res;
import com.elmetia.tools.Toaster;

import java.util.HashMap;

public class LoginFailedPage extends LifeCyclePage {
	private boolean secureResult;
	private int failedCount;
	private UserItem userModel;
	LoginSettings loginSettings;

	public LoginFailedPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		// Without an intent the result stays false, so the failure layout is used.
		if (intent != null) {
			secureResult = intent.getBooleanExtra("secure_result", false);
		}
		if (params != null) {
			userModel = (UserItem) params.get("login_usermodel");
			// The count comes from the user model in params, not from the faile_numbers extra that
			// AccountSelectPage2 adds to the intent.
			failedCount = userModel.getFailedCount();
			loginSettings = (LoginSettings) params.get("login_settings");
		}
		NotificationCenter.addObserver(this, "kt.loginregister.finish");
		NotificationCenter.addObserver(this, "kt.sso.failure");
	}

	@Override
	protected View createHeaderView(Context context) {
		DialogViewFactory.DialogParams dialogParams = new DialogViewFactory.DialogParams();
		dialogParams.titleText = getHostContext().getResources().getString(Res.ResString.account_verify_title);
		return DialogViewFactory.buildDialogView(context, this, dialogParams);
	}

	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		TextView textView = (TextView) rootView.findViewById(Res.IdRes.login_failed_text);
		TextView exhaustedView = (TextView) rootView.findViewById(Res.IdRes.login_failed_exhausted_text);
		LinearLayout failedCountLayout = (LinearLayout) rootView.findViewById(Res.IdRes.login_failed_count_layout);
		// Only the failure branch uses the three views looked up above.
		if (!secureResult) {
			// remaining attempts out of 2
			String template = textView.getText().toString();
			// Toaster.prepareFormat turns the layout text into a format string; with failedCount 1
			// it is filled with 1 and 2.
			textView.setText(String.format(Toaster.prepareFormat(template), 2 - failedCount, 2));
			// The exhausted text shows when no attempt remains; otherwise the count layout shows.
			if ((2 - failedCount) == 0) {
				exhaustedView.setVisibility(View.VISIBLE);
				failedCountLayout.setVisibility(View.GONE);
			} else {
				failedCountLayout.setVisibility(View.VISIBLE);
				exhaustedView.setVisibility(View.GONE);
			}
		}
		showContent();
	}

	@Override
	protected void onNotification(Notification n) {
		super.onNotification(n);
		if (n.matchesName("kt.loginregister.finish") || n.matchesName("kt.sso.failure")) {
			onEnter(getHostContext());
		}
	}

	@Override
	protected int[] getClickableIds() {
		return new int[] { Res.IdRes.login_failed_sync_button, Res.IdRes.login_failed_try_other_button,
				Res.IdRes.login_failed_cancel_button, Res.IdRes.login_failed_exhausted_text };
	}

	@Override
	protected int getLayoutId() {
		// Chosen by the flag read in the constructor, so the same class serves both outcomes.
		if (secureResult) {
			return Res.LayoutRes.login_verify_success;
		}
		return Res.LayoutRes.login_verify_failed;
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
	}

	@Override
	public void onBackPressed(Context context) {
		// Back does the same as cancel: it dismisses to loginSettings.loginPage and posts
		// kt.sso.failure, whose observers call onEnter.
		dismissPage(loginSettings.loginPage);
		NotificationCenter.postNotification(new Notification("kt.sso.failure"));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == Res.IdRes.login_failed_sync_button) {
			// Login is finished with this page passed in, before the nickname toast and the
			// animated open.
			LoginManager.finishLogin(getHostContext(), loginSettings, this);
			String template = Toaster.prepareFormat(AppContext.getContext().getString(Res.ResString.login_as_user_format));
			Toaster.show(String.format(template, userModel.user.nickname));
			openWithAnimation(getHostContext(), null, null);
		} else if (id == Res.IdRes.login_failed_try_other_button) {
			onEnter(this.getHostContext());
		} else if (id == Res.IdRes.login_failed_cancel_button || id == Res.IdRes.login_failed_exhausted_text) {
			dismissPage(loginSettings.loginPage);
			NotificationCenter.postNotification(new Notification("kt.sso.failure"));
		}
	}
}
