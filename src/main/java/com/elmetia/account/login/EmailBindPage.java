/*
 * Lets the user request a password reset mail for an email address. The submit button's enabled
 * state is tied to the email field with RequiredRule attached. On click, the text is checked by
 * validateEmail and sent with AccountApi.forgetPassword while a loading state shows. Success opens
 * a dialog whose OK button calls onEnter, and failure shows an error toast. The second button
 * switches to PhoneRegisterPage.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.KeyboardUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.login.LoginSettings;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.Res;
import com.elmetia.state.InputField;
import com.elmetia.state.RequiredRule;
import com.elmetia.state.ViewEnabledState;
import com.elmetia.tools.Toaster;
import com.elmetia.widget.PromptDialog;

import java.util.HashMap;

public class EmailBindPage extends LifeCyclePage {

    /**
     * Stays null when the page is built with null data, and is then forwarded as null to
     * PhoneRegisterPage.
     */
    private LoginSettings loginSettings;

    private ViewEnabledState emailInputHelper;

    public EmailBindPage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
        if (data != null) {
            loginSettings = (LoginSettings) data.get("login_settings");
        }
    }

    private boolean validateEmail(Context context, String email) {
        if (email == null || email.length() < 1) {
            Toaster.show(Res.ResString.email_empty);
            return false;
        }

        if (!email.matches("^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$")) {
            Toaster.show(Res.ResString.email_invalid);
            return false;
        }
        return true;
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
        params.showCloseButton = true;
        params.titleText = context.getString(Res.ResString.forgot_password_title);
        return DialogViewFactory.buildDialogView(context, this, params);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // refresh applies the condition once, so the button's first state matches the field's
        // current text.
        emailInputHelper = new ViewEnabledState(view.findViewById(Res.IdRes.forgot_password_submit));
        InputField emailTextField = new InputField((TextView) view.findViewById(Res.IdRes.forgot_password_email));
        emailTextField.addListener(RequiredRule.getInstance());
        emailInputHelper.addCondition(emailTextField);
        emailInputHelper.refresh();
        showContent();
    }

    @Override
    protected int getLayoutId() {
        return Res.LayoutRes.forgot_password_page;
    }

    @Override
    protected int[] getClickableIds() {
        return new int[]{Res.IdRes.forgot_password_submit, Res.IdRes.forgot_password_use_phone};
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        final Activity activity = (Activity) getHostContext();
        if (id == Res.IdRes.forgot_password_submit) {
            KeyboardUtil.hideKeyboard(v);
            EditText emailTextView = (EditText) getContentView().findViewById(Res.IdRes.forgot_password_email);
            final String email = emailTextView.getEditableText().toString();
            if (validateEmail(activity, email)) {
                // stopLoading in the callback ends the loading state on both success and failure.
                startLoading();
                addRequestTag(AccountApi.forgetPassword(email, new KTNetRequestListener() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object responseObject, Object error) {
                        stopLoading();
                        if (succeed) {
                            PromptDialog dialog = new PromptDialog(activity, Res.LayoutRes.alert_dialog);
                            // The localized message goes through Toaster.prepareFormat before the
                            // address is formatted into it.
                            dialog.setMessage(String.format(Toaster.prepareFormat(activity.getString(Res.ResString.reset_mail_sent)), email));
                            dialog.setPositiveButton(Res.ResString.ok, new android.content.DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onEnter(activity);
                                }
                            });
                            // Back presses and outside taps do not dismiss the dialog, so OK and
                            // its onEnter call close it.
                            dialog.setCancelable(false);
                            dialog.show();
                        } else {
                            PageUtils.showErrorToast(error);
                        }
                    }
                }));
            }

        } else if (id == Res.IdRes.forgot_password_use_phone) {
            // A new map carrying only login_settings is passed, so nothing else from this page's
            // data reaches PhoneRegisterPage.
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("login_settings", loginSettings);
            openPage(getHostContext(), new PhoneRegisterPage(getHostContext(), null, data));
        }

    }
}
