/*
 * Shows a phone, SMS code and new-password form whose submit resets the account password, plus an
 * email button that leads to EmailBindPage. Like PhoneLoginPage it builds on BaseAccountPage,
 * which holds countryInfo, and overrides getters that return this layout's view ids. Submitting
 * first checks the password with Tools.checkPassword and then sends the request. Success calls
 * onEnter and shows a success toast; failure goes to PageUtils.showErrorToast.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.ViewUtils;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.login.LoginSettings;
import com.elmetia.res.Res;
import com.elmetia.tools.Toaster;
import com.elmetia.tools.Tools;

import java.util.HashMap;

/**
 * Despite the name, submitting calls AccountApi.resetPasswordBySms with the page's country and
 * the entered phone, new password and SMS code.
 */
public class PhoneRegisterPage extends BaseAccountPage {
	private LoginSettings loginSettings;

	public PhoneRegisterPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		// params must carry login_settings, since onViewCreated reads layoutStyle and the email
		// button forwards the settings.
		if (params != null) {
			loginSettings = (LoginSettings) params.get("login_settings");
		}
	}

	@Override
	protected View createHeaderView(Context context) {
		DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
		params.showCloseButton = true;
		params.titleText = context.getString(Res.ResString.phone_register_title);
		return DialogViewFactory.buildDialogView(context, this, params);
	}

	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		// Style 1 centres the email button with a 20 dp top margin, wider than the 8 dp
		// PhoneLoginPage gives its register button.
		if (loginSettings.layoutStyle == 1) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			int margint = ViewUtils.dpToPx(getHostContext(), 20.0f);
			layoutParams.setMargins(0, margint, 0, 0);
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			rootView.findViewById(Res.IdRes.phone_register_email_button).setLayoutParams(layoutParams);
		}
		showContent();
	}

	@Override
	protected int[] getClickableIds() {
		return new int[] { Res.IdRes.phone_register_submit_button, Res.IdRes.phone_register_email_button,
				Res.IdRes.phone_register_back_button, Res.IdRes.phone_register_send_code_button };
	}

	@Override
	protected int getSendCodeButtonId() {
		return Res.IdRes.phone_register_send_code_button;
	}

	@Override
	protected int getLayoutId() {
		return Res.LayoutRes.phone_register;
	}

	@Override
	protected int getBackButtonId() {
		return Res.IdRes.phone_register_back_button;
	}

	@Override
	protected int getPasswordViewId() {
		return Res.IdRes.phone_register_password_input;
	}

	@Override
	protected int getStyle() {
		return 2;
	}

	@Override
	protected int getCodeViewId() {
		return Res.IdRes.phone_register_code_input;
	}

	@Override
	protected int getPhoneViewId() {
		return Res.IdRes.phone_register_phone_input;
	}
	
	@Override
	protected int getSubmitButtonId() {
		return Res.IdRes.phone_register_submit_button;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		if (id == Res.IdRes.phone_register_submit_button) {
			final String phoneNumber = ((TextView) getContentView().findViewById(getPhoneViewId())).getText().toString();
			final String password = ((TextView) getContentView().findViewById(getPasswordViewId())).getText().toString();
			final String verifyCode = ((TextView) getContentView().findViewById(getCodeViewId())).getText().toString();
			// A rejected password sends nothing; unlike PhoneLoginPage, no loading indicator is
			// started for this request.
			if (Tools.checkPassword(getHostContext(), password)) {
				// Only countryInfo.dialCode is sent, not the whole country object that
				// PhoneLoginPage passes.
				addRequestTag(AccountApi.resetPasswordBySms(countryInfo.dialCode, phoneNumber, password, verifyCode,
						new KTNetRequestListener() {

							@Override
							public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object error) {
								if (success) {
									// Success re-enters this page via onEnter, then shows the
									// phone_submit_success string.
									onEnter(PhoneRegisterPage.this.getHostContext());
									Toaster.show(getHostContext().getResources().getString(Res.ResString.phone_submit_success));
								} else {
									// The error is passed uncast to PageUtils.showErrorToast,
									// unlike the login pages, which cast it to KTError and toast
									// its description.
									PageUtils.showErrorToast(error);
								}
							}
						}));
			}
		} else if (id == Res.IdRes.phone_register_email_button){
			// The email page receives only login_settings.
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("login_settings", loginSettings);
			openPage(getHostContext(), new EmailBindPage(getHostContext(), null, params));
		}
	}

}
