/*
 * Drives one account-editing form whose layout, title, validation and server call depend on the
 * integer "type" extra read in the constructor: 0 changes the password, 1 edits the nickname, 2
 * binds an email and 3 sets a password. When the view is created, bindClickListeners finds and
 * hides the four widgets, setupMode shows the ones the mode needs and installs a submit handler,
 * and submitChange ties the submit button's enabled state to the visible fields. Each handler
 * validates its input, sends an AccountApi request and, on success, copies the server's values
 * back into the login user, saves it and posts a notification.
 */
package com.elmetia.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.KeyboardUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.community.FriendModel;
import com.elmetia.core.AppContext;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTError;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.Res;
import com.elmetia.state.EmailRule;
import com.elmetia.state.InputField;
import com.elmetia.state.LengthRule;
import com.elmetia.state.ViewEnabledState;
import com.elmetia.tools.Toaster;
import com.elmetia.tools.Tools;

public class AccountEditPage extends LifeCyclePage {
    private EditText confirmView;
    private EditText inputView;
    /**
     * Form mode from the "type" extra, defaulting to 0 (change password); values other than 0 to 3
     * get no fields, no title and no submit handler.
     */
    private int mode;
    /**
     * Login user taken at construction; handlers send edited copies of it and write back only the
     * fields the server returns on success.
     */
    private FriendModel userModel;
    private TextView bottomView;
    private TextView submitButton;

    public AccountEditPage(Context context, Intent intent) {
        super(context, intent);
        this.mode = intent.getIntExtra("type", 0);
        this.userModel = LoginManager.getLoginUser();
    }

    /**
     * Shows a toast and returns false for empty input or input that fails the pattern; otherwise
     * returns true with no toast.
     */
    private boolean validateEmail(String value) {
        if (Toaster.isEmpty(value)) {
            Toaster.show(Res.ResString.emailHint);
            return false;
        } else if (value.matches("^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$")) {
            return true;
        } else {
            Toaster.show(Res.ResString.emailFormatError);
            return false;
        }
    }

    // Ties the submit button's enabled state to the input fields of the current mode
    private void submitChange(int mode) {
        ViewEnabledState submitState = new ViewEnabledState(this.submitButton);
        InputField inputField = new InputField(this.inputView);
        InputField confirmField = null;
        // 0 is View.VISIBLE, so the confirm field joins the rules only when a mode setup showed
        // it; in mode 2 that happens only for an account without a password.
        if (this.confirmView.getVisibility() == 0) {
            confirmField = new InputField(this.confirmView);
        }
        switch (mode) {
            case 0:
                // Mode 0 always shows the confirm view, so confirmField is non-null on this path.
                PageUtils.setupEventConfig(inputField);
                PageUtils.setupEventConfig(confirmField);
                submitState.addCondition(confirmField);
                break;
            case 1:
                // Matches the 1 to 128 range written into the nickname hint.
                inputField.addListener(new LengthRule(1, 128));
                break;
            case 2:
                inputField.addListener(EmailRule.create());
                if (confirmField != null) {
                    PageUtils.setupEventConfig(confirmField);
                    submitState.addCondition(confirmField);
                    break;
                }
                break;
            case 3:
                PageUtils.setupEventConfig(inputField);
                break;
            default:
                break;
        }
        // The main input always counts toward enabling submit; refresh applies the state once for
        // the text already present, such as the prefilled nickname.
        submitState.addCondition(inputField);
        submitState.refresh();
    }

    private boolean validateNotEmpty(String value) {
        if (!Toaster.isEmpty(value)) {
            return true;
        }
        Toaster.show(Res.ResString.nicknameHint);
        return false;
    }

    /**
     * Checks password text for modes 0, 2 and 3: its length must be 6 to 18 by Tools.getTextLength
     * and it may hold only letters, digits and underscores, so "abc_12" passes and "abc-12" fails
     * the character rule. Each failure shows a toast and returns false.
     */
    private boolean validateUsername(String value) {
        Context context = getHostContext();
        // 8 is View.GONE; a visible confirm view sends every value into the full length and
        // character checks.
        boolean hasConfirm = this.confirmView != null && this.confirmView.getVisibility() != 8;
        if (hasConfirm || (value != null && value.length() >= 1)) {
            if (Tools.getTextLength(value) > 18 || Tools.getTextLength(value) < 6) {
                Toaster.show(String.format(Toaster.prepareFormat(context.getString(Res.ResString.passwordLengthError)), new Object[]{Integer.valueOf(6), Integer.valueOf(18)}));
                return false;
            } else if (value.matches("^[a-zA-Z0-9_]+$")) {
                return true;
            } else {
                Toaster.show(Res.ResString.passwordCharsError);
                return false;
            }
        } else {
            // With the confirm view hidden, a null or empty value gets the same length message
            // without reaching the character check.
            Toaster.show(String.format(Toaster.prepareFormat(context.getString(Res.ResString.passwordLengthError)), new Object[]{Integer.valueOf(6), Integer.valueOf(18)}));
            return false;
        }
    }

    private void setTitle(String title) {

    }

    /**
     * Must run after bindClickListeners, because each setup method uses the views found there.
     */
    private void setupMode() {
        if (this.mode == 0) {
            setupChangePasswordMode();
        } else if (this.mode == 1) {
            setupNicknameMode();
        } else if (this.mode == 2) {
            setupBindEmailMode();
        } else if (this.mode == 3) {
            setupPasswordSet();
        }
        // Runs after the mode setup, because submitChange reads the confirm view's visibility that
        // the setup may have changed.
        submitChange(this.mode);
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
        params.showCloseButton = true;
        // Modes 0 and 3 share the password title; other modes leave titleText unset.
        if (this.mode == 0) {
            params.titleText = context.getString(Res.ResString.passwordTitle);
        } else if (this.mode == 1) {
            params.titleText = context.getString(Res.ResString.nicknameTitle);
        } else if (this.mode == 2) {
            params.titleText = context.getString(Res.ResString.bindEmailTitle);
        } else if (this.mode == 3) {
            params.titleText = context.getString(Res.ResString.passwordTitle);
        }
        return DialogViewFactory.buildDialogView(context, this, params);
    }

    @Override
    protected void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        // Views are found and hidden before setupMode shows the ones the mode needs, and the
        // content is shown only once it is configured.
        bindClickListeners(contentView);
        setupMode();
        showContent();
    }

    @Override
    public void openWithAnimation(Context context, Animation inAnimation, Animation outAnimation) {
        // Every successful submit calls this, so the keyboard is hidden before the superclass
        // handles the call.
        KeyboardUtil.hideKeyboard(this.inputView);
        super.openWithAnimation(context, inAnimation, outAnimation);
    }

    /**
     * Hides all four views so that each mode starts from a blank form and reveals only what it
     * uses.
     */
    public void bindClickListeners(View view) {
        this.inputView = (EditText) view.findViewById(Res.IdRes.inputText);
        this.confirmView = (EditText) view.findViewById(Res.IdRes.confirmText);
        this.submitButton = (TextView) view.findViewById(Res.IdRes.submitButton);
        this.bottomView = (TextView) view.findViewById(Res.IdRes.bottomText);
        this.submitButton.setVisibility(8);
        this.bottomView.setVisibility(8);
        this.inputView.setVisibility(8);
        this.confirmView.setVisibility(8);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public int[] getClickableIds() {
        return new int[0];
    }

    @Override
    protected int getLayoutId() {
        return Res.LayoutRes.accountEditPage;
    }

    public void setupNicknameMode() {
        final Context context = getHostContext();
        this.inputView.setVisibility(0);
        this.bottomView.setVisibility(0);
        // The tip and the nickname length range are shown beneath the single input.
        this.bottomView.setText(Res.ResString.nicknameTip);
        setTitle(context.getString(Res.ResString.nicknameTitle));
        String inputHint = context.getString(Res.ResString.nicknameHint);
        this.inputView.setHint(String.format(Toaster.prepareFormat(inputHint), new Object[]{Integer.valueOf(1), Integer.valueOf(128)}));
        // Prefills the current nickname so the field starts non-empty.
        this.inputView.setText(userModel.nickname);
        this.submitButton.setVisibility(0);
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtil.hideKeyboard(inputView);
                if (validateNotEmpty(inputView.getText().toString())) {
                    // The request carries an edited copy, leaving userModel unchanged unless the
                    // server accepts the change.
                    FriendModel user = userModel.copy();
                    user.nickname = inputView.getText().toString();
                    startLoading();
                    // Unlike the password and email handlers, this one shows a loading state and
                    // clears it first in the callback.
                    int requestId = AccountApi.modifyNickname(user, new KTNetRequestListener() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                            stopLoading();
                            if (success) {
                                FriendModel user = (FriendModel) result;
                                // Takes the nickname from the server result rather than from the
                                // field.
                                userModel.nickname = user.nickname;
                                FriendModel loginUser = LoginManager.getLoginUser();
                                // Without a login user only userModel is updated; nothing is saved
                                // and no "kt.nickname.changed" notification is posted.
                                if (loginUser != null) {
                                    loginUser.nickname = user.nickname;
                                    LoginManager.saveCurrentLoginUser(getHostContext());
                                    NotificationCenter.postNotification("kt.nickname.changed");
                                }
                                openWithAnimation(AppContext.getContext(), null, null);
                                return;
                            }
                            PageUtils.showErrorToast(error);
                        }
                    });
                    addRequestTag(requestId);
                }
            }
        });
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }

    /**
     * Uses inputView for the old password and confirmView for the new one.
     */
    public void setupChangePasswordMode() {
        Activity context = (Activity) getHostContext();
        setTitle(context.getString(Res.ResString.passwordTitle));
        this.inputView.setVisibility(0);
        this.confirmView.setVisibility(0);
        // 129 is TYPE_CLASS_TEXT combined with TYPE_TEXT_VARIATION_PASSWORD, which masks the text;
        // the 18-character filter matches the upper bound in validateUsername.
        this.inputView.setInputType(129);
        this.inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
        this.inputView.setHint(context.getString(Res.ResString.oldPasswordHint));
        this.confirmView.setHint(context.getString(Res.ResString.newPasswordHint));
        this.submitButton.setVisibility(0);
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtil.hideKeyboard(AccountEditPage.this.getRootView());
                String password = inputView.getText().toString();
                String confirm = confirmView.getText().toString();
                // Both the old and the new password must pass the 6 to 18 length and character
                // rules before anything is sent.
                if (!validateUsername(password) || !validateUsername(confirm)) {
                    return;
                }
                // A new password equal to the old one is rejected locally with no request.
                if (confirm.equals(password)) {
                    Toaster.show(Res.ResString.samePasswordError);
                    return;
                }
                // Sends the old and new password as given; no local state is changed on success,
                // only a toast shown.
                int requestId = AccountApi.resetPassword(password, confirm, new KTNetRequestListener() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                        if (success) {
                            Toaster.show(Res.ResString.modifySuccess);
                            openWithAnimation(AppContext.getContext(), null, null);
                        } else {
                            PageUtils.showErrorToast(error);
                        }
                    }
                });
                addRequestTag(requestId);
            }
        });
    }

    public void setupBindEmailMode() {
        Activity context = (Activity) getHostContext();
        setTitle(context.getString(Res.ResString.emailTitle));
        this.inputView.setVisibility(0);
        this.bottomView.setVisibility(0);
        // The bottom tip differs depending on whether Tools reports a current account.
        if (Tools.getCurrentAccount() != null) {
            this.bottomView.setText(Res.ResString.emailTipWithAccount);
        } else {
            this.bottomView.setText(Res.ResString.emailTip);
        }
        this.inputView.setHint(context.getString(Res.ResString.emailHint));
        // A user without a password sets one while binding the email
        if (this.userModel.password == 0) {
            this.confirmView.setVisibility(0);
            this.confirmView.setHint(context.getString(Res.ResString.setPasswordHint));
        }
        final Activity activity = context;
        this.submitButton.setVisibility(0);
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden only when some view in the activity holds focus.
                if (activity.getCurrentFocus() != null) {
                    KeyboardUtil.hideKeyboard(inputView);
                }
                if (validateEmail(inputView.getText().toString())) {
                    String password = null;
                    // The confirm field is read as a new password only for accounts without one;
                    // for others password stays null and only the email changes.
                    if (userModel.password == 0) {
                        if (!validateUsername(confirmView.getText().toString())) {
                            return;
                        }
                        password = confirmView.getText().toString();
                    }
                    FriendModel user = userModel.copy();
                    user.email = inputView.getText().toString();
                    int requestId = AccountApi.modifyProfile(user, password, null, new KTNetRequestListener() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                            if (success) {
                                FriendModel user = (FriendModel) result;
                                FriendModel loginUser = LoginManager.getLoginUser();
                                // Both email and password are copied from the server result, so a
                                // password set in this flow is reflected in the saved login user.
                                loginUser.email = user.email;
                                loginUser.password = user.password;
                                LoginManager.saveCurrentLoginUser(activity);
                                Toaster.show(Res.ResString.modifySuccess);
                                NotificationCenter.postNotification(new Notification("kt.email.bind"));
                                openWithAnimation(AppContext.getContext(), null, null);
                            } else if (error instanceof KTError) {
                                PageUtils.showErrorToast(error);
                            }
                        }
                    });
                    addRequestTag(requestId);
                }
            }
        });
    }

    /**
     * Uses a single masked field limited to 18 characters for the new password.
     */
    public void setupPasswordSet() {
        Activity context = (Activity) getHostContext();
        setTitle(context.getString(Res.ResString.passwordTitle));
        this.inputView.setVisibility(0);
        this.inputView.setHint(context.getString(Res.ResString.newPasswordHint));
        this.inputView.setInputType(129);
        this.inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
        final Activity activity = context;
        this.submitButton.setVisibility(0);
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.getCurrentFocus() != null) {
                    KeyboardUtil.hideKeyboard(inputView);
                }
                if (validateUsername(inputView.getText().toString())) {
                    // Sends an unchanged copy of the profile together with the new password text.
                    int requestId = AccountApi.modifyProfile(userModel.copy(), inputView.getText().toString(), null, new KTNetRequestListener() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                            if (success) {
                                FriendModel user = (FriendModel) result;
                                // Updates userModel's password from the result, so a later
                                // bind-email form in this page would not ask for a password again.
                                userModel.password = user.password;
                                FriendModel loginUser = LoginManager.getLoginUser();
                                // With no login user the page still shows success and closes, but
                                // nothing is saved and "kt.password.set" is not posted.
                                if (loginUser != null) {
                                    loginUser.password = user.password;
                                    LoginManager.saveCurrentLoginUser(getHostContext());
                                    NotificationCenter.postNotification("kt.password.set");
                                }
                                Toaster.show(Res.ResString.modifySuccess);
                                openWithAnimation(AppContext.getContext(), null, null);
                                return;
                            }
                            PageUtils.showErrorToast(error);
                        }
                    });
                    addRequestTag(requestId);
                }
            }
        });
    }
}
