/*
 * Logs a user in with a phone number, SMS code and password on top of BaseAccountPage, from which
 * countryInfo and the code sender come; the getter overrides return this layout's view ids. Setup
 * prefills the phone field from the device number with the SIM country's dial prefix removed, and
 * wires a tip link that requests an account refresh. Submit runs only when Tools.checkPassword
 * accepts the password. It then calls LoginManager.loginByAccountWithToken and, on success, opens
 * ProfileEditPage with the same login settings.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.KeyboardUtil;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.ViewUtils;
import com.elmetia.community.CountryInfo;
import com.elmetia.core.CountryCodes;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.Res;
import com.elmetia.tools.Toaster;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTLinkableTextView;

import java.util.HashMap;

public class PhoneLoginPage extends BaseAccountPage {
	private LoginSettings loginSettings;

	public PhoneLoginPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		// When a "kt.loginregister.finish" notification is posted, onNotification calls onEnter to
		// re-enter this page.
		NotificationCenter.addObserver(this, "kt.loginregister.finish");
		// params must carry login_settings, since onViewCreated reads its layoutStyle.
		if (params != null) {
			loginSettings = (LoginSettings) params.get("login_settings");
		}
	}

	private void refreshRootView() {
		getRootView();
	}

	@Override
	protected View createHeaderView(Context context) {
		DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
		params.showCloseButton = true;
		params.titleText = context.getString(Res.ResString.phone_login_title);
		return DialogViewFactory.buildDialogView(context, this, params);
	}

	@Override
	protected void onViewCreated(Context context, final View rootView) {
		super.onViewCreated(context, rootView);
		final Activity activity = (Activity) context;
		// Style 1 centres the register button horizontally with an 8 dp top margin.
		if (loginSettings.layoutStyle == 1) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			int margint = ViewUtils.dpToPx(getHostContext(), 8.0f);
			layoutParams.setMargins(0, margint, 0, 0);
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			rootView.findViewById(Res.IdRes.phone_login_register_button).setLayoutParams(layoutParams);
		}

		final String cachedPhoneNumber = SysUtils.getPhoneNumber(context);
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The country is found from the SIM's ISO code; the phone field is prefilled only when a
		// country is found and the device number is non-empty.
		CountryInfo country = CountryCodes.findByCountry(context, telephony.getSimCountryIso());
		if (country != null && !TextUtils.isEmpty(cachedPhoneNumber)) {
			// strip the country dial prefix from the cached number
			String prefix = "+" + country.dialCode;
			String cachedPhone = cachedPhoneNumber;
			if (cachedPhoneNumber.contains(prefix)) {
				// replace drops every occurrence of the prefix: with dial code 44, "+447700900123"
				// becomes "7700900123"; a number without the plus-prefixed code is kept as is.
				cachedPhone = cachedPhoneNumber.replace(prefix, "");
			}
			TextView phoneText = (TextView) rootView.findViewById(Res.IdRes.phone_login_phone_input);
			phoneText.setText(cachedPhone);
		}
		getCodeSender().reset();

		final KTLinkableTextView linkedTextView = (KTLinkableTextView) rootView.findViewById(Res.IdRes.phone_login_link_text);
		String longText = activity.getString(Res.ResString.phone_login_tip);
		final String linkText = activity.getString(Res.ResString.phone_login_tip_link);
		// The link is registered before setContent, and the listener acts only when the clicked
		// text equals the tip link string.
		linkedTextView.addLink(linkText);
		linkedTextView.setOnLinkClickListener(new KTLinkableTextView.OnLinkClickListener() {

			@Override
			public void onLinkClick(View v, String urlString) {
				if (linkText.equals(urlString)) {
					KeyboardUtil.hideKeyboard(rootView);
					// The keyboard is hidden first, and the refresh request is tagged with
					// addRequestTag like the page's other requests.
					addRequestTag(PageUtils.refreshAccount(getHostContext(), PhoneLoginPage.this));
					linkedTextView.invalidate();
				}
			}
		});
		linkedTextView.setContent(longText);
		showContent();
	}

	@Override
	protected void onNotification(Notification n) {
		super.onNotification(n);
		if (n.matchesName("kt.loginregister.finish")) {
			onEnter(this.getHostContext());
		}
	}

	@Override
	protected int[] getClickableIds() {
		return new int[] { Res.IdRes.phone_login_submit_button, Res.IdRes.phone_login_back_button,
				Res.IdRes.phone_login_send_code_button, Res.IdRes.phone_login_register_button };
	}

	@Override
	protected int getLayoutId() {
		return Res.LayoutRes.phone_login;
	}

	@Override
	protected int getPasswordViewId() {
		return Res.IdRes.phone_login_password_input;
	}

	@Override
	protected int getSubmitButtonId() {
		return Res.IdRes.phone_login_submit_button;
	}

	@Override
	protected int getPhoneViewId() {
		return Res.IdRes.phone_login_phone_input;
	}

	@Override
	protected int getStyle() {
		return 0;
	}

	@Override
	protected int getBackButtonId() {
		return Res.IdRes.phone_login_back_button;
	}

	@Override
	protected int getSendCodeButtonId() {
		return Res.IdRes.phone_login_send_code_button;
	}

	@Override
	protected int getCodeViewId() {
		return Res.IdRes.phone_login_code_input;
	}

	@Override
	public void onClick(View v) {
		// super.onClick runs for every click before the id checks below.
		super.onClick(v);
		int id = v.getId();
		if (id == Res.IdRes.phone_login_submit_button) {
			refreshRootView();
			// Each field is read from the content view through the same id getters the page
			// overrides; the phone text goes out as typed, with countryInfo sent beside it.
			final String phoneNumber = ((TextView) getContentView().findViewById(getPhoneViewId())).getText().toString();
			final String verifyCode = ((TextView) getContentView().findViewById(getCodeViewId())).getText().toString();
			final String password = ((TextView) getContentView().findViewById(getPasswordViewId())).getText().toString();
			// When checkPassword rejects the password, no request is sent and no loading starts.
			if (Tools.checkPassword(getHostContext(), password)) {
				this.startLoading();
				addRequestTag(LoginManager.loginByAccountWithToken(countryInfo, phoneNumber, password, verifyCode,
						new KTAccountManager.KTLoginListener() {

							@Override
							public void onLoginResult(boolean success, KTUser user, KTError error) {
								stopLoading();
								if (success) {
									HashMap<String, Object> params = new HashMap<String, Object>();
									params.put("login_settings", loginSettings);
									// The new page gets only login_settings; the logged-in user is
									// not put in its params.
									openPage(getHostContext(), new ProfileEditPage(getHostContext(), null, params));
								} else {
									Toaster.show(error.description);
								}
							}
						}));
			}
		} else if (id == Res.IdRes.phone_login_register_button) {
			// Calls onEnter on this page, the same call a kt.loginregister.finish notification
			// makes.
			onEnter(this.getHostContext());
		}
	}
}
