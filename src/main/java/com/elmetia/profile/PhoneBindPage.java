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
 * Dialog page that binds a phone number to the logged-in user. The phone input is used only when
 * that user has no password.
 */
public class PhoneBindPage extends BaseAccountPage {

	public PhoneBindPage(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);
	}

	@Override
	protected View createView(Context hostContext) {
		DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
		params.showCloseButton = true;
		params.titleText = hostContext.getString(R.string.bind_phone_title);
		View contentView = DialogViewFactory.buildDialogView(hostContext, this, params);
		return contentView;
	}

	@Override
	protected void onViewCreated(Context hostContext, View contentView) {
		super.onViewCreated(hostContext, contentView);
		// The phone field is made visible only for users without a password. For other users
		// getPhoneFieldId() returns 0, so looking it up would find no view.
		if (!LoginManager.getLoginUser().hasPassword()) {
			View v = contentView.findViewById(getPhoneFieldId());
			v.setVisibility(View.VISIBLE);
		}
		showContent();
	}

	@Override
	protected int[] getViewIds() {
		return new int[] { R.id.phone_bind_confirm, R.id.phone_bind_title, R.id.phone_bind_send_code };
	}

	@Override
	protected int getLayoutId() {
		return R.layout.phone_bind_page;
	}

	@Override
	protected int getSubmitButtonId() {
		return R.id.phone_bind_send_code;
	}

	@Override
	protected int getPhoneFieldId() {
		// Returning 0 marks "no phone field". Every caller must apply the same hasPassword() check
		// before resolving this id.
		if (LoginManager.getLoginUser().hasPassword()) {
			return 0;
		} else {
			return R.id.phone_bind_phone;
		}
	}

	@Override
	protected int getCodeFieldId() {
		return R.id.phone_bind_code;
	}

	@Override
	protected int getTitleId() {
		return R.id.phone_bind_title;
	}

	@Override
	protected int getConfirmButtonId() {
		return R.id.phone_bind_confirm;
	}

	@Override
	protected int getHintId() {
		return R.id.phone_bind_hint;
	}

	@Override
	protected int getRequestType() {
		return 1;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		if (id == R.id.phone_bind_confirm) {
			// The hint view's current text is what bindPhone receives as the request token.
			TextView hint = (TextView) getContentView().findViewById(getHintId());
			String requestToken = hint.getText().toString();
			TextView tvVerify = (TextView) getContentView().findViewById(getCodeFieldId());
			String codeStr = tvVerify.getText().toString();
			// phoneText stays null for users who already have a password, and bindPhone is then
			// called with a null phone.
			String phoneText = null;
			FriendModel user = LoginManager.getLoginUser();
			if (!user.hasPassword()) {
				TextView phoneTv = (TextView) getContentView().findViewById(getPhoneFieldId());
				phoneText = phoneTv.getText().toString();
			}
			// Only the typed phone is validated. Users with a password skip this check, and the
			// request always goes out.
			boolean ok = false;
			if (!user.hasPassword()) {
				if (Tools.isValidPhone(getHostContext(), phoneText)) {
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

				addRequestTag(AccountApi.bindPhone(countryInfo.regionCode, requestToken, phoneText, codeStr, listener));
			}
		}
	}
}
