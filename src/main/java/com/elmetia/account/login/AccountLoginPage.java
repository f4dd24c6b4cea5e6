/*
 * Username-and-password login screen shown as a page. onViewCreated links the two input fields to
 * the login button and prefills the last used username. onClick reads the fields, checks the
 * password length in checkInput and sends the login through LoginManager, keeping the request
 * through addRequestTag while a loading indicator shows. On success it greets the user and hands
 * off to LoginManager.finishLogin; on error code 150202 it tracks repeated failures in
 * lastFailedAccount and failCount and may offer the email bind page. Each page opened from here
 * gets this page's LoginSettings.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.notify.NotificationCenter;
import com.elmetia.core.AppContext;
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
import com.elmetia.tools.Toaster;
import com.elmetia.tools.Tools;
import com.elmetia.res.Res;
import com.elmetia.widget.PromptDialog;

import java.util.HashMap;

public class AccountLoginPage extends LifeCyclePage {
    private ViewEnabledState inputGroup;
    /**
     * Account of the latest 150202 failure that differed from the one stored before; the typed
     * account is compared with it to spot a repeat, and it is cleared in onDestroy.
     */
    private String lastFailedAccount;
    /**
     * Raised on every 150202 failure, whatever the account, and reset only after the
     * too-many-failures dialog is shown.
     */
    private int failCount = 0;
    private LoginSettings loginSettings;

    public AccountLoginPage(Context context, Intent data, HashMap<String, Object> params) {
        super(context, data, params);
        // params must be non-null and hold a LoginSettings under "login_settings", because
        // createHeaderView reads loginSettings.loginType without a null check. The pages this one
        // opens take it under the same key.
        loginSettings = (LoginSettings) params.get("login_settings");
        NotificationCenter.addObserver(this, "kt.snslogin.request");
    }

    @Override
    protected int getLayoutId() {
        return Res.LayoutRes.accountLoginPage;
    }

    @Override
    protected View createHeaderView(Context context) {
        // The dialog header with close button and login title is built only when analytics are off
        // or loginType is 1; otherwise null is returned and the page gets no such header.
        boolean hasShowAnalytics = LoginManager.isAnalyticsEnabled() && loginSettings.loginType != 1;
        if (!hasShowAnalytics) {
            DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
            params.showCloseButton = true;
            params.titleText = context.getString(Res.ResString.loginTitle);
            return DialogViewFactory.buildDialogView(context, this, params);
        }
        return null;
    }

    @Override
    protected void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        // inputGroup holds the login button plus the two field conditions added below; usernames
        // pass the account filter and a 2 to 30 length rule, while the password gets the shared
        // PageUtils setup.
        inputGroup = new ViewEnabledState(contentView.findViewById(Res.IdRes.loginButton));
        InputField usernameInput = new InputField((TextView) contentView.findViewById(Res.IdRes.accountInput));
        usernameInput.addListener(InputFilters.getAccountFilter());
        usernameInput.addListener(new LengthRule(2, 30));
        InputField passwdInput = new InputField((TextView) contentView.findViewById(Res.IdRes.passwordInput));
        PageUtils.setupEventConfig(passwdInput);
        inputGroup.addCondition(usernameInput);
        inputGroup.addCondition(passwdInput);
        // The same view the username InputField wraps, looked up again as an EditText so it can be
        // prefilled.
        EditText usernameEdit = (EditText) contentView.findViewById(Res.IdRes.accountInput);
        if (usernameEdit != null) {
            String lastUsername = LoginManager.getLastLoginUsername();
            if (!TextUtils.isEmpty(lastUsername)) {
                usernameEdit.setText(lastUsername);
            }
        }
        // refresh is called after the prefill, so the group is evaluated with any restored
        // username already in the field.
        inputGroup.refresh();
        showContent();
    }

    @Override
    protected int[] getClickableIds() {
        return new int[]{Res.IdRes.loginButton, Res.IdRes.emailBindButton, Res.IdRes.loginOptionsButton};
    }

    @Override
    public void onDestroy(Context context) {
        lastFailedAccount = null;
        super.onDestroy(context);
    }

    @Override
    public void onClick(View v) {
        // The host context is cast to Activity, so this page must be hosted by an Activity.
        final Activity context = (Activity) getHostContext();
        int viewId = v.getId();
        if (viewId == Res.IdRes.loginButton) {
            // Any loading indicator left from an earlier attempt is hidden before the new input is
            // read.
            hideLoading();
            View contentView = getContentView();
            String account = ((EditText) contentView.findViewById(Res.IdRes.accountInput)).getEditableText().toString();
            String passwd = ((EditText) contentView.findViewById(Res.IdRes.passwordInput)).getEditableText().toString();
            // When checkInput fails it has already shown its toast, and no request is sent.
            if (checkInput(context, account, passwd)) {
                startLoading();
                addRequestTag(LoginManager.loginByUsername(account, passwd,
                        new KTAccountManager.KTLoginListener() {

                            @Override
                            public void onLoginResult(boolean success, KTUser user, KTError error) {
                                // stopLoading runs first on both outcomes, pairing with the
                                // startLoading before the request.
                                stopLoading();
                                if (success) {
                                    // The welcome string goes through Toaster.prepareFormat and is
                                    // then filled with the user's nickname.
                                    Toaster.show(String.format(Toaster.prepareFormat(AppContext.getContext().getString(Res.ResString.loginWelcome)), user.getNickname()));
                                    LoginManager.finishLogin(getHostContext(), loginSettings,
                                            AccountLoginPage.this);
                                } else {
                                    // Trace for code 150202: a first failure on user1 raises
                                    // failCount to 1, stores user1 and toasts; a second on user1
                                    // raises it to 2, opens the dialog and resets it to 0. After
                                    // user1 then user2 fail, user2 is stored with failCount at 2,
                                    // so the next user2 failure makes it 3 and opens the dialog at
                                    // once.
                                    if (error.code == 150202) {
                                        // A second such failure on the same account opens the dialog instead of a toast
                                        failCount += 1;
                                        if (account.equals(lastFailedAccount)) {
                                            if (failCount >= 2) {
                                                showTooManyFailuresDialog();
                                                failCount = 0;
                                            } else {
                                                Toaster.show(error.description);
                                            }
                                        } else {
                                            lastFailedAccount = account;
                                            Toaster.show(error.description);
                                        }
                                    } else {
                                        // Other errors only show their description; the failure
                                        // counters are left as they are.
                                        Toaster.show(error.description);
                                    }
                                }
                            }

                        }));
            }
        } else if (viewId == Res.IdRes.emailBindButton) {
            // Both buttons open another page with a new params map holding only this page's
            // LoginSettings.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("login_settings", loginSettings);
            openPage(getHostContext(), new EmailBindPage(getHostContext(), null, params));
        } else if (viewId == Res.IdRes.loginOptionsButton) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("login_settings", loginSettings);
            openPage(getHostContext(), new RegisterPage(getHostContext(), null, params));
        }
    }

    /**
     * Returns false and shows a toast naming the bounds 6 and 18 when Tools.getTextLength of the
     * password falls outside 6..18; for example 5 or 19 is rejected, while 6 and 18 pass.
     */
    private boolean checkInput(Context context, String username, String passwd) {
        Activity activity = (Activity) context;
        int passwdLen = Tools.getTextLength(passwd);
        if (passwdLen > 18 || passwdLen < 6) {
            Toaster.show(String.format(Toaster.prepareFormat(activity.getString(Res.ResString.passwordLengthError)),
                    6, 18));
            return false;
        }

        return true;
    }

    /**
     * The cancel listener does nothing itself; confirm opens EmailBindPage with the same
     * LoginSettings, as the email bind button does.
     */
    private void showTooManyFailuresDialog() {
        Context context = getHostContext();
        PromptDialog builder = new PromptDialog(context, Res.LayoutRes.alertDialog);
        builder.setMessage(context.getString(Res.ResString.tooManyFailuresMessage));
        builder.setNegativeButton(context.getString(Res.ResString.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(context.getString(Res.ResString.dialogConfirm), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("login_settings", loginSettings);
                openPage(getHostContext(), new EmailBindPage(getHostContext(), null, params));
            }
        });
        builder.show();
    }
}
