package com.elmetia.profile;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.BaseAccountPage;
import com.elmetia.community.FriendModel;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.res.R;
import com.elmetia.tools.Toaster;
import com.elmetia.tools.Tools;

import java.util.HashMap;

/**
 * Dialog page that binds a phone number to the logged-in user. A user without a password also sets
 * one here, in a field shown only to such users.
 */
public class PhoneBindPage extends BaseAccountPage {

	public PhoneBindPage(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);
	}

	@Override
	protected View createHeaderView(Context hostContext) {
		DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
		params.showCloseButton = true;
		params.titleText = hostContext.getString(R.string.bind_phone_title);
		return DialogViewFactory.buildDialogView(hostContext, this, params);
	}

	@Override
	protected void onViewCreated(Context hostContext, View contentView) {
		super.onViewCreated(hostContext, contentView);
		// The password field is made visible only for users without a password. For other users
		// getPasswordViewId() returns 0, so looking it up would find no view.
		if (!LoginManager.getLoginUser().hasPassword()) {
			contentView.findViewById(getPasswordViewId()).setVisibility(View.VISIBLE);
		}
		showContent();
	}

	@Override
	protected int[] getClickableIds() {
		return new int[] { R.id.phone_bind_confirm, R.id.phone_bind_title, R.id.phone_bind_send_code };
	}

	@Override
	protected int getLayoutId() {
		return R.layout.phone_bind_page;
	}

	@Override
	protected int getSendCodeButtonId() {
		return R.id.phone_bind_send_code;
	}

	@Override
	protected int getPasswordViewId() {
		// Returning 0 marks "no password field". Every caller must apply the same hasPassword() check
		// before resolving this id.
		if (LoginManager.getLoginUser().hasPassword()) {
			return 0;
		} else {
			return R.id.phone_bind_phone;
		}
	}

	@Override
	protected int getCodeViewId() {
		return R.id.phone_bind_code;
	}

	@Override
	protected int getBackButtonId() {
		return R.id.phone_bind_title;
	}

	@Override
	protected int getSubmitButtonId() {
		return R.id.phone_bind_confirm;
	}

	@Override
	protected int getPhoneViewId() {
		return R.id.phone_bind_hint;
	}

	@Override
	protected int getStyle() {
		return 1;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		if (id == R.id.phone_bind_confirm) {
			// The phone number is typed into the hint view.
			TextView hint = (TextView) getContentView().findViewById(getPhoneViewId());
			String requestToken = hint.getText().toString();
			TextView tvVerify = (TextView) getContentView().findViewById(getCodeViewId());
			String codeStr = tvVerify.getText().toString();
			// phoneText, the new password, stays null for users who already have one, and bindPhone
			// is then called with a null password.
			String phoneText = null;
			FriendModel user = LoginManager.getLoginUser();
			if (!user.hasPassword()) {
				TextView phoneTv = (TextView) getContentView().findViewById(getPasswordViewId());
				phoneText = phoneTv.getText().toString();
			}
			// Only a new password is checked. Users with a password skip this check, and the
			// request always goes out.
			boolean ok = false;
			if (!user.hasPassword()) {
				if (Tools.checkPassword(getHostContext(), phoneText)) {
					ok = true;
				}
			} else {
				ok = true;
			}

			if (ok) {
				KTNetRequestListener listener = new KTNetRequestListener() {

					@Override
					public void onNetRequestComplete(KTNetRequest req, boolean success, Object receipt, Object error) {
						if (success) {
							// Setting password to 1 makes AccountSettingsPage.isVerified()
							// (password > 0) report true afterwards.
							LoginManager.getLoginUser().password = 1;
							FriendModel model = (FriendModel) receipt;
							FriendModel user = LoginManager.getLoginUser();
							user.phoneNumber = model.phoneNumber;
							user.phoneRegionCode = model.phoneRegionCode;
							LoginManager.saveCurrentLoginUser(getHostContext());
							Toaster.show(R.string.bind_phone_success);
							// The login user is updated and saved before posting "kt.phone.bind".
							// Observers such as AccountSettingsPage then read the new number when
							// they refresh.
							NotificationCenter.postNotification(new Notification("kt.phone.bind"));
							onEnter(getHostContext());
						} else {
							PageUtils.showErrorToast(error);
						}
					}
				};

				addRequestTag(AccountApi.bindPhone(countryInfo.dialCode, requestToken, phoneText, codeStr, listener));
			}
		}
	}
}
