package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.CountdownTimer;
import com.elmetia.account.api.AccountApi;
import com.elmetia.community.CountryInfo;
import com.elmetia.core.CountryCodes;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.state.InputField;
import com.elmetia.state.RequiredRule;
import com.elmetia.state.ViewEnabledState;
import com.elmetia.tools.Tools;

import java.util.HashMap;
import java.util.Locale;

/**
 * Base of the phone pages: a phone field, an SMS code field whose send button asks the server for
 * a code (action getStyle()) and then waits 60 seconds before it can be pressed again, an optional
 * password field (id 0: none), a submit button enabled while the fields are filled in, and a back
 * button. The phone number goes with the dial code of countryInfo: the SIM's country, else the
 * device language's.
 */
public abstract class BaseAccountPage extends LifeCyclePage {
	protected CountryInfo countryInfo;
	private CodeSender codeSender;
	private ViewEnabledState submitState;

	public BaseAccountPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		// With no SIM the ISO is empty, and the device locale's country is looked up instead.
		String iso = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
		countryInfo = CountryCodes.findByCountry(context, TextUtils.isEmpty(iso) ? Locale.getDefault().getCountry() : iso);
	}

	protected abstract int getPhoneViewId();

	protected abstract int getCodeViewId();

	protected abstract int getPasswordViewId();

	protected abstract int getSendCodeButtonId();

	protected abstract int getSubmitButtonId();

	protected abstract int getBackButtonId();

	/** The SMS code's action sent to the server: 0 sign-up, 1 bind phone, 2 reset password. */
	protected abstract int getStyle();

	protected CodeSender getCodeSender() {
		return codeSender;
	}

	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		codeSender = new CodeSender((TextView) rootView.findViewById(getSendCodeButtonId()));
		submitState = new ViewEnabledState(rootView.findViewById(getSubmitButtonId()));
		InputField phoneInput = new InputField((TextView) rootView.findViewById(getPhoneViewId()));
		phoneInput.addListener(RequiredRule.getInstance());
		submitState.addCondition(phoneInput);
		InputField codeInput = new InputField((TextView) rootView.findViewById(getCodeViewId()));
		codeInput.addListener(RequiredRule.getInstance());
		submitState.addCondition(codeInput);
		// Id 0 means the page has no password field, so it adds no submit condition.
		if (getPasswordViewId() != 0) {
			InputField passwordInput = new InputField((TextView) rootView.findViewById(getPasswordViewId()));
			PageUtils.setupEventConfig(passwordInput);
			submitState.addCondition(passwordInput);
		}
		// Evaluated once all conditions are in, so the button's state is set before the first
		// edit.
		submitState.refresh();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == getSendCodeButtonId()) {
			String phone = ((TextView) getContentView().findViewById(getPhoneViewId())).getText().toString();
			// An invalid number sends nothing and starts no countdown.
			if (Tools.isValidPhone(getHostContext(), phone)) {
				// The countdown starts first, so the button locks without waiting for the server.
				codeSender.start();
				addRequestTag(AccountApi.requestSmsVerifyCode(countryInfo.dialCode, phone, getStyle(),
						new KTNetRequestListener() {

							@Override
							public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object error) {
								// On failure the button is freed for a retry. A reply that comes
								// after the page is gone touches no views. Success leaves the
								// countdown running.
								if (!success && !isDestroyed()) {
									codeSender.reset();
									PageUtils.showErrorToast(error);
								}
							}
						}));
			}
		} else if (id == getBackButtonId()) {
			onEnter(getHostContext());
		}
	}

	@Override
	public void onDestroy(Context context) {
		// codeSender and submitState are set together in onViewCreated, so a null codeSender means
		// that method never ran.
		if (codeSender != null) {
			// Stops the timer so it no longer ticks into the page's views.
			codeSender.reset();
			submitState.dispose();
		}
		super.onDestroy(context);
	}

	/**
	 * The send-code button: disabled and counting down from 60 once a code is asked for, and
	 * back to its own text when the count ends or reset is called.
	 */
	protected static class CodeSender implements CountdownTimer.Listener {
		private final TextView button;
		private final CharSequence text;
		/**
		 * onStart shows 60 itself, so change both values together.
		 */
		private final CountdownTimer timer = new CountdownTimer(60, 1);

		CodeSender(TextView button) {
			this.button = button;
			// The label at construction is what onFinish restores. For example, "Send" shows "Send
			// (60)", then "Send (59)", and finally "Send" again.
			this.text = button.getText();
			timer.setListener(this);
		}

		void start() {
			timer.start();
		}

		public void reset() {
			// Restores the button directly, so this works whether or not the timer was running.
			timer.stop();
			onFinish(timer);
		}

		@Override
		public void onStart(CountdownTimer timer) {
			// Shows the full count at once, so the button is disabled before the first tick.
			onTick(timer, 60);
		}

		@Override
		public void onTick(CountdownTimer timer, int remaining) {
			button.setEnabled(false);
			button.setText(text + " (" + remaining + ")");
		}

		@Override
		public void onFinish(CountdownTimer timer) {
			button.setEnabled(true);
			button.setText(text);
		}
	}
}
