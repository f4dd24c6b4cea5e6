/*
 * Registration screen with username and password, opened from the login page's options button. The
 * fields feed a ViewEnabledState on the register button; a tap checks the password with
 * Tools.checkPassword, registers through LoginManager and, on success, opens ProfileEditPage. A
 * link in the terms text starts PageUtils.refreshAccount, and a "kt.loginregister.finish"
 * notification re-enters the page through onEnter. The LoginSettings from the caller is passed on
 * to each page opened here.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.KeyboardUtil;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.state.InputField;
import com.elmetia.state.InputFilters;
import com.elmetia.state.LengthRule;
import com.elmetia.state.ViewEnabledState;
import com.elmetia.tools.Tools;
import com.elmetia.res.Res;
import com.elmetia.widget.KTLinkableTextView;

import java.util.HashMap;

public class RegisterPage extends LifeCyclePage {
    private ViewEnabledState inputGroup;
    private LoginSettings loginSettings;

    public RegisterPage(Context context, Intent data, HashMap<String, Object> params) {
        super(context, data, params);
        NotificationCenter.addObserver(this, "kt.loginregister.finish");
        // Unlike the login page, params may be null here; loginSettings then stays null and is
        // passed on as null to the pages opened below.
        if (params != null) {
            loginSettings = (LoginSettings) params.get("login_settings");
        }
    }

    @Override
    protected int getLayoutId() {
        return Res.LayoutRes.registerPage;
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
        params.showCloseButton = true;
        params.titleText = context.getString(Res.ResString.registerTitle);
        return DialogViewFactory.buildDialogView(context, this, params);
    }

    @Override
    protected void onViewCreated(Context context, final View contentView) {
        super.onViewCreated(context, contentView);
        final Activity activity = (Activity) context;
        // Same input rules as the login page: account filter plus a 2 to 30 length rule on the
        // username, PageUtils setup on the password.
        inputGroup = new ViewEnabledState(contentView.findViewById(Res.IdRes.registerButton));
        InputField usernameInput = new InputField((TextView) contentView.findViewById(Res.IdRes.registerAccountInput));
        usernameInput.addListener(InputFilters.getAccountFilter());
        usernameInput.addListener(new LengthRule(2, 30));
        InputField passwdInput = new InputField((TextView) contentView.findViewById(Res.IdRes.registerPasswordInput));
        PageUtils.setupEventConfig(passwdInput);
        inputGroup.addCondition(usernameInput);
        inputGroup.addCondition(passwdInput);
        inputGroup.refresh();
        // termsLink is registered as a link before setContent fills in termsTips, and the listener
        // compares the clicked text with that same string, so only that link reacts.
        final KTLinkableTextView term = (KTLinkableTextView) contentView.findViewById(Res.IdRes.termsText);
        final String tips = activity.getString(Res.ResString.termsTips),
                linkTag = activity.getString(Res.ResString.termsLink);
        term.addLink(linkTag);
        term.setOnLinkClickListener(new KTLinkableTextView.OnLinkClickListener() {

            @Override
            public void onLinkClick(View view, String linkText) {
                if (linkTag.equals(linkText)) {
                    // Hides the keyboard, starts PageUtils.refreshAccount with its request kept
                    // through addRequestTag, then redraws the terms text.
                    KeyboardUtil.hideKeyboard(contentView);
                    addRequestTag(PageUtils.refreshAccount(getHostContext(), RegisterPage.this));
                    term.invalidate();
                }
            }
        });
        term.setContent(tips);
        showContent();
    }

    @Override
    protected void onNotification(Notification notification) {
        super.onNotification(notification);
        // Only "kt.loginregister.finish", the name registered in the constructor, leads to
        // onEnter; other notifications reach only the base class.
        if (notification.matchesName("kt.loginregister.finish")) {
            onEnter(getHostContext());
        }
    }

    @Override
    protected int[] getClickableIds() {
        return new int[]{Res.IdRes.registerButton, Res.IdRes.phoneLoginButton};
    }

    @Override
    public void onDestroy(Context context) {
        // inputGroup is set in onViewCreated, so this teardown expects that method to have run
        // before the page is destroyed.
        inputGroup.dispose();
        super.onDestroy(context);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == Res.IdRes.registerButton) {
            View contentView = getContentView();
            // The username is trimmed, while the password is sent exactly as typed.
            String username = ((TextView) contentView.findViewById(Res.IdRes.registerAccountInput)).getText().toString().trim();
            String passwd = ((TextView) contentView.findViewById(Res.IdRes.registerPasswordInput)).getText().toString();
            // When Tools.checkPassword returns false, no request is sent and no loading indicator
            // starts.
            if (Tools.checkPassword(getHostContext(), passwd)) {
                startLoading();
                addRequestTag(LoginManager.registerByUsername(username, passwd,
                        new KTAccountManager.KTLoginListener() {

                            @Override
                            public void onLoginResult(boolean success, KTUser user, KTError error) {
                                stopLoading();
                                // Success continues to ProfileEditPage with the same settings;
                                // errors go to PageUtils.showErrorToast rather than the raw
                                // description the login page shows.
                                if (success) {

                                    HashMap<String, Object> params = new HashMap<String, Object>();
                                    params.put("login_settings", loginSettings);
                                    openPage(getHostContext(), new ProfileEditPage(getHostContext(), null, params));
                                } else {
                                    PageUtils.showErrorToast(error);
                                }
                            }

                        }));
            }
        } else if (viewId == Res.IdRes.phoneLoginButton) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("login_settings", loginSettings);
            openPage(getHostContext(), new PhoneLoginPage(getHostContext(), null, params));
        }
    }
}
