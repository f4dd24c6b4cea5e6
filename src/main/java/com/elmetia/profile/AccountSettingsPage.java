/*
 * Shows and edits the logged-in user's account settings: nickname, username, gender, avatar,
 * password, email and phone binding, two preference checkboxes, block list and logout.
 * onViewCreated calls applyViews, which stores the row fields and fills every label through the
 * refresh methods. After that, the constructor's notification subscriptions route each change
 * notification to the one refresh method that rereads LoginManager.getLoginUser(). Edits go out
 * through AccountApi or by opening AccountEditPage, PhoneBindPage or BlockListPage. The refresh
 * methods that touch bindingRow rely on applyViews having assigned it first.
 */
package com.elmetia.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceUtil;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.activity.PhotoCallback;
import com.elmetia.activity.PhotoCallbackHolder;
import com.elmetia.chat.chatpanel.BlockListPage;
import com.elmetia.community.FriendModel;
import com.elmetia.core.AppContext;
import com.elmetia.core.FeatureSwitch;
import com.elmetia.core.Flags;
import com.elmetia.core.HomeController;
import com.elmetia.core.Settings2;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PopupMenuUtil;
import com.elmetia.friends.list.FriendListPage;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTError;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.R;
import com.elmetia.tools.SoundSettings;
import com.elmetia.tools.Toaster;
import com.elmetia.tools.Tools;
import com.elmetia.widget.PromptDialog;
import com.elmetia.widget.menu.ActionMenu;

import java.util.ArrayList;
import java.util.List;

public class AccountSettingsPage extends LifeCyclePage implements CompoundButton.OnCheckedChangeListener {

    /**
     * Subscribes to six notification names, and onNotification maps each one to a single refresh
     * method.
     */
    public AccountSettingsPage(Context context, Intent intent) {
        super(context, intent);
        NotificationCenter.addObserver(this, "kt.email.bind");
        NotificationCenter.addObserver(this, "kt.gender.changed");
        NotificationCenter.addObserver(this, "kt.nickname.changed");
        NotificationCenter.addObserver(this, "kt.avatar.changed");
        NotificationCenter.addObserver(this, "kt.password.set");
        NotificationCenter.addObserver(this, "kt.phone.bind");
    }

    /**
     * True when the logged-in user's email field is non-null and non-empty; refreshEmail, the
     * email-row click and the first logout dialog branch all depend on it.
     */
    private boolean hasPhone() {
        return !TextUtils.isEmpty(LoginManager.getLoginUser().email);
    }

    /**
     * True when the logged-in user's phoneNumber is non-null and non-empty; it feeds the
     * applyViews visibility checks and the second logout dialog branch.
     */
    private boolean hasEmail() {
        return !TextUtils.isEmpty(LoginManager.getLoginUser().phoneNumber);
    }

    /**
     * Any password value above zero counts as set, and zero or negative counts as not set;
     * PhoneBindPage writes 1 after a successful bind, which makes this true.
     */
    private boolean isVerified() {
        return LoginManager.getLoginUser().password > 0;
    }

    /**
     * Assigned only on the first applyViews call; later calls keep the first view.
     */
    private View rootView;

    /**
     * Assigned in applyViews. refreshEmail and refreshPhoneBinding also set bindingRow visible, so
     * they must run after applyViews has assigned it, or they dereference null.
     */
    private View bindingRow, sectionTopRow, sectionBottomRow, blockRow, blockDivider, unbindRow;

    /**
     * showAvatarMenu opens the gender menu only while this is false.
     */
    private boolean menuShowing;

    /**
     * Finds the rows, applies the feature flags and fills all labels, with later steps able to
     * override earlier ones. bindingRow is hidden when the user has no email, phone or password.
     * refreshEmail and refreshPhoneBinding show it again when an email or phone exists. The
     * analytics branch then sets it from hasPassword() alone.
     */
    private void applyViews(View v, boolean newViews) {
        if (rootView == null) {
            rootView = v;
        }
        View accountRow = v.findViewById(R.id.settings_logout);
        bindingRow = v.findViewById(R.id.settings_password_row);
        // Example: with an empty email, an empty phone and password 0, bindingRow goes GONE here,
        // and neither refreshEmail nor refreshPhoneBinding shows it again.
        if (!hasPhone() && !hasEmail() && !isVerified()) {
            bindingRow.setVisibility(View.GONE);
        }

        unbindRow = v.findViewById(R.id.settings_security_section);
        // unbindRow stays visible whenever advancedEnabled is on, even for a user with nothing
        // bound.
        if (!Flags.advancedEnabled && !hasPhone() && !hasEmail() && !isVerified()) {
            unbindRow.setVisibility(View.GONE);
        }

        // The refresh methods look up views through getContentView(), not through the v passed in
        // here.
        refreshNickname();

        FriendModel user = LoginManager.getLoginUser();
        View userNameRow = v.findViewById(R.id.settings_username_row);
        // The username row and its divider show only for a non-empty username; a layout without
        // the row skips this block entirely.
        if (userNameRow != null) {
            boolean hasName = !TextUtils.isEmpty(user.username);
            userNameRow.setVisibility(hasName ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.settings_username_divider).setVisibility(hasName ? View.VISIBLE : View.GONE);
            if (hasName) {
                TextView userName = (TextView) v.findViewById(R.id.settings_username);
                if (userName != null) {
                    userName.setText(user.username);
                }
            }
        }
        refreshGender();
        refreshPassword();
        refreshEmail();
        refreshPhoneBinding();

        refreshAvatar();

        // The listener is attached before setChecked, so setChecked fires onCheckedChanged
        // whenever the stored value differs from the box's current state. For example, a fresh
        // unchecked box with no stored value gets the default true, and true is written back to
        // "kt_receive_new_status".
        CheckBox checkNewStatus = (CheckBox) v.findViewById(R.id.settings_receive_new_status);
        checkNewStatus.setOnCheckedChangeListener(this);
        boolean checked = PreferenceUtil.getPreferences(AppContext.getContext()).getBoolean("kt_receive_new_status", true);
        checkNewStatus.setChecked(checked);

        // Same order for the sound box: with no stored "kt_sound", the default true checks it, and
        // the listener passes true to SoundSettings.setEnabled.
        final CheckBox soundCheckBox = ((CheckBox) v.findViewById(R.id.settings_sound));
        soundCheckBox.setOnCheckedChangeListener(AccountSettingsPage.this);
        soundCheckBox.setChecked(PreferenceUtil.getPreferences(AppContext.getContext()).getBoolean("kt_sound", true));

        // With analytics enabled, the account and username rows are hidden. bindingRow visibility
        // then depends on hasPassword() alone, overriding the earlier checks.
        if (LoginManager.isAnalyticsEnabled()) {
            accountRow.setVisibility(View.GONE);
            userNameRow.setVisibility(View.GONE);
            if (LoginManager.getLoginUser().hasPassword()) {
                bindingRow.setVisibility(View.VISIBLE);
            } else {
                bindingRow.setVisibility(View.GONE);
            }
        }

        sectionTopRow = v.findViewById(R.id.settings_block_list_divider);
        sectionBottomRow = v.findViewById(R.id.settings_block_list);
        // These rows are only ever made visible here; with sectionsEnabled off they keep the
        // visibility the layout gives them.
        if (Flags.sectionsEnabled) {
            sectionTopRow.setVisibility(View.VISIBLE);
            sectionBottomRow.setVisibility(View.VISIBLE);
        }

        blockRow = v.findViewById(R.id.settings_email_row);
        blockDivider = v.findViewById(R.id.settings_phone_row);

        // With advancedEnabled off, these two rows are hidden, although refreshEmail and
        // refreshPhoneBinding still fill them.
        if (!Flags.advancedEnabled) {
            blockRow.setVisibility(View.GONE);
            blockDivider.setVisibility(View.GONE);
        }

        // The new-status row and its divider are visible when either sectionsEnabled or
        // extendedEnabled is on, and gone otherwise.
        boolean showBlacklist = Flags.sectionsEnabled || Flags.extendedEnabled;
        v.findViewById(R.id.settings_new_status_row).setVisibility(showBlacklist ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.settings_new_status_divider).setVisibility(showBlacklist ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends a gender change and updates local state only on success. startLoading is paired with
     * the stopLoading call in the listener, which runs on both outcomes.
     */
    private void updateGender(final int gender) {
        startLoading();

        final FriendModel currentUser = LoginManager.getLoginUser();
        // The request carries a copy with the new gender and a null headUrl, so the stored user is
        // untouched if the request fails.
        FriendModel user = currentUser.copy();
        user.headUrl = null;
        user.gender = gender;

        AccountApi.modifyProfile(user, null, null, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object receipt, Object error) {
                stopLoading();
                if (success) {
                    // On success the gender is written to the captured user and to the current
                    // login user, then saved. Posting "kt.gender.changed" reaches this page's own
                    // subscription, which calls refreshGender.
                    currentUser.gender = gender;
                    LoginManager.getLoginUser().gender = gender;
                    LoginManager.saveCurrentLoginUser(getHostContext());
                    NotificationCenter.postNotification("kt.gender.changed");
                } else {
                    // The error is cast to KTError without a check; its code is logged and its
                    // description is shown as a toast.
                    KTError ktError = (KTError) error;
                    KTLog.d("YpSettingsPage", "setEvent.netUserAccountModifyprofile failed, errorCode = " + ktError.code);
                    Toaster.show(ktError.description);
                }
            }
        });
    }

    /**
     * Every logout path in onClick ends here: it marks the friend list for refresh, logs out,
     * calls onEnter with the host context, then disables the HomeController.
     */
    private void logoutAndRefresh() {
        FriendListPage.needsRefresh = true;
        LoginManager.logout();
        onEnter(getHostContext());
        HomeController.getInstance().setEnabled(false);
    }

    /**
     * Like refreshPassword, refreshGender and refreshAvatar, this does nothing when no user is
     * logged in.
     */
    private void refreshNickname() {
        if (LoginManager.isLoggedIn()) {
            TextView tv = (TextView) getContentView().findViewById(R.id.settings_nickname);
            tv.setText(LoginManager.getLoginUser().nickname);
        }
    }

    private void refreshPassword() {
        if (LoginManager.isLoggedIn()) {
            Context context = getHostContext();
            TextView tvPassword = (TextView) getContentView().findViewById(R.id.settings_password);
            // The label depends only on isVerified(): password > 0 shows the set text, and
            // anything else shows not set.
            if (isVerified()) {
                tvPassword.setText(context.getString(R.string.password_is_set));
            } else {
                tvPassword.setText(context.getString(R.string.not_set));
            }
        }
    }

    private void refreshGender() {
        if (LoginManager.isLoggedIn()) {
            FriendModel model = LoginManager.getLoginUser();
            TextView tv = (TextView) getContentView().findViewById(R.id.settings_gender);

            int genderRes;
            // 1 maps to male and 2 to female; 0, a negative value or any other code shows unknown.
            switch (model.gender) {
                case 1:
                    genderRes = R.string.gender_male;
                    break;
                case 2:
                    genderRes = R.string.gender_female;
                    break;
                default:
                    genderRes = R.string.gender_unknown;
                    break;
            }
            tv.setText(genderRes);
        }
    }

    private void refreshAvatar() {
        if (LoginManager.isLoggedIn()) {
            FriendModel model = LoginManager.getLoginUser();
            ImageView ivAvatar = (ImageView) getContentView().findViewById(R.id.settings_avatar);
            // A cached bitmap wins. Without one, the default image is set only when headUrl is
            // empty. If headUrl is set but no bitmap is cached, the view keeps whatever it showed
            // before.
            Bitmap avatar = model.getAvatar();
            if (avatar != null) {
                ivAvatar.setImageBitmap(avatar);
            } else if (TextUtils.isEmpty(model.headUrl)) {
                ivAvatar.setImageResource(R.drawable.default_avatar);
            }
        }
    }

    /**
     * Unlike the other refresh methods, this one and refreshPhoneBinding have no logged-in check
     * and read LoginManager.getLoginUser() directly.
     */
    private void refreshEmail() {
        View v = getContentView();
        Context context = getHostContext();
        // refresh bind item bar
        TextView tv = (TextView) v.findViewById(R.id.settings_email);
        // With an email present the row becomes read-only: the arrow is hidden, the address is
        // shown and the row is not clickable. onClick also ignores the email row in this case.
        if (hasPhone()) {
            bindingRow.setVisibility(View.VISIBLE);
            v.findViewById(R.id.settings_email_arrow).setVisibility(View.GONE);
            tv.setText(LoginManager.getLoginUser().email);
            TextView tvTitle = (TextView) v.findViewById(R.id.settings_email_title);
            tvTitle.setText(context.getString(R.string.email_title));
            v.findViewById(R.id.settings_email_row).setClickable(false);
        } else {
            // Without an email the arrow is shown and the value reads not set.
            v.findViewById(R.id.settings_email_arrow).setVisibility(View.VISIBLE);
            tv.setText(context.getString(R.string.not_set));
            TextView tvTitle = (TextView) v.findViewById(R.id.settings_email_title);
            if (Tools.getCurrentAccount() != null) {
                tvTitle.setText(context.getString(R.string.email_title));
            } else {
                tvTitle.setText(context.getString(R.string.email_title));
            }
        }
    }

    private void refreshPhoneBinding() {
        View v = getContentView();
        Context context = getHostContext();
        TextView tvPhone = (TextView) v.findViewById(R.id.settings_phone);
        FriendModel user = LoginManager.getLoginUser();
        // The view with id settings_phone_row is the same view applyViews stores as blockDivider.
        View blackListDiver = v.findViewById(R.id.settings_phone_row);
        // A bound number makes the row read-only by clearing its click listener and its
        // clickability.
        if (!TextUtils.isEmpty(user.phoneNumber)) {
            bindingRow.setVisibility(View.VISIBLE);
            v.findViewById(R.id.settings_phone_arrow).setVisibility(View.GONE);
            tvPhone.setText(user.phoneNumber);
            blackListDiver.setOnClickListener(null);
            blackListDiver.setClickable(false);
        } else {
            v.findViewById(R.id.settings_phone_arrow).setVisibility(View.VISIBLE);
            tvPhone.setText(context.getString(R.string.not_set));
        }

        // The password label is refreshed as well, because a successful phone bind sets the user's
        // password to 1.
        refreshPassword();
    }

    @Override
    protected View createHeaderView(Context hostContext) {
        DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
        params.showCloseButton = true;
        params.titleText = hostContext.getString(R.string.settings_title);
        return DialogViewFactory.buildDialogView(hostContext, this, params);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // applyViews runs here with the created view, which assigns the row fields that the
        // notification handlers later use.
        applyViews(view, true);

        showContent();
    }

    @Override
    public void onNotification(Notification notification) {
        // Each name registered in the constructor is handled by exactly one refresh method; any
        // other name is ignored.
        if (notification.matchesName("kt.email.bind")) {
            refreshEmail();
        } else if (notification.matchesName("kt.nickname.changed")) {
            refreshNickname();
        } else if (notification.matchesName("kt.password.set")) {
            // refresh password setting
            refreshPassword();
        } else if (notification.matchesName("kt.gender.changed")) {
            refreshGender();
        } else if (notification.matchesName("kt.avatar.changed")) {
            refreshAvatar();
        } else if (notification.matchesName("kt.phone.bind")) {
            refreshPhoneBinding();
        }
    }

    @Override
    public int[] getClickableIds() {
        // The profile-edit row is clickable only while this feature switch is on; the other eight
        // ids appear in both lists.
        if (FeatureSwitch.isEnabled(65536L)) {
            return new int[]{R.id.settings_avatar_row, R.id.settings_password_row, R.id.settings_email_row, R.id.settings_phone_row, R.id.settings_logout, R.id.settings_gender_row, R.id.settings_account_row, R.id.settings_block_list, R.id.settings_profile_edit_row};
        } else {
            return new int[]{R.id.settings_avatar_row, R.id.settings_password_row, R.id.settings_email_row, R.id.settings_phone_row, R.id.settings_logout, R.id.settings_gender_row, R.id.settings_block_list, R.id.settings_account_row};
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.settings_page;
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // The password label is re-read whenever the page shows again.
        refreshPassword();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both checkboxes share this listener and are told apart by view id: the new-status value
        // goes straight to preferences, while the sound value goes through SoundSettings.
        final int id = buttonView.getId();
        if (id == R.id.settings_receive_new_status) {
            PreferenceUtil.putBoolean(AppContext.getContext(), "kt_receive_new_status", isChecked);
        } else if (id == R.id.settings_sound) {
            SoundSettings.setEnabled(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Assumes the host context is an Activity; the cast throws ClassCastException otherwise.
        final Activity activity = (Activity) getHostContext();
        // current is captured at click time, and the avatar callback later copies this object
        // rather than whichever user is current when the photo arrives.
        final FriendModel current = LoginManager.getLoginUser();
        if (id == R.id.settings_avatar_row) {
            Intent intent = new Intent();
            intent.setClass(activity, GetPhotoActivity.class);
            intent.putExtra("need_crop", true);
            // The callback is stored in a static holder before GetPhotoActivity starts, and a
            // later avatar click replaces it.
            PhotoCallbackHolder.callback = new PhotoCallback() {

                @Override
                public void onPhotoSelected(Bitmap bitmap, Uri uri) {
                    // A null bitmap sends nothing. Otherwise the bitmap is JPEG-encoded and
                    // uploaded along with a copy of the user.
                    if (bitmap != null) {
                        FriendModel user = current.copy();
                        byte[] data = BitmapUtil.bitmapToJpeg(bitmap);

                        KTNetRequestListener l = new KTNetRequestListener() {

                            @Override
                            public void onNetRequestComplete(KTNetRequest req, boolean success, Object receipt, Object error) {
                                // Results that arrive after the page is destroyed are dropped,
                                // errors included. On success the returned headUrl is stored and
                                // saved, and no avatar notification is posted here.
                                if (!isDestroyed()) {
                                    if (success) {
                                        FriendModel model = (FriendModel) receipt;
                                        LoginManager.setAvatarUrl(model.headUrl);
                                        LoginManager.saveCurrentLoginUser(getHostContext());
                                    } else {
                                        PageUtils.showErrorToast(error);
                                    }
                                }
                            }
                        };
                        AccountApi.modifyProfile(user, null, data, l);
                    }
                }

            };
            activity.startActivity(intent);
        } else if (id == R.id.settings_password_row) {
            Intent intent = new Intent();
            // Only a user with a password opens the editor with type 0; for any other user the
            // click does nothing.
            if (isVerified()) {
                intent.putExtra("type", 0);
                openPage(AppContext.getContext(), new AccountEditPage(AppContext.getContext(), intent));
            }
        } else if (id == R.id.settings_email_row) {
            // The email row opens the editor with type 2 only when no email is set, which matches
            // refreshEmail making the row unclickable.
            if (!hasPhone()) {
                Intent intent = new Intent();
                intent.putExtra("type", 2);
                openPage(AppContext.getContext(), new AccountEditPage(AppContext.getContext(), intent));
            }
        } else if (id == R.id.settings_phone_row) {
            openPage(getHostContext(), new PhoneBindPage(getHostContext(), null, null));
        } else if (id == R.id.settings_logout) {
            // There are three logout paths. With Settings2 on, no email and advancedEnabled, a
            // warning offers editor type 2. With Settings2 off, no phone and advancedEnabled, a
            // warning offers PhoneBindPage. Every other case logs out at once; for example,
            // advancedEnabled off always logs out directly.
            boolean enableLogout = Settings2.isEnabled();
            List<String> linkedSns = LoginManager.getLoginUser().getSnsKeys();
            // A null or empty SNS key list counts as none and selects the no-email or no-phone
            // warning text instead of the SNS warning.
            boolean linkedSnsExists = linkedSns != null && linkedSns.size() > 0;

            if (enableLogout && !hasPhone() && Flags.advancedEnabled) {
                PromptDialog b = new PromptDialog(activity, R.layout.alert_dialog);
                if (linkedSnsExists) {
                    b.setMessage(activity.getString(R.string.logout_sns_warning));
                    b.setPositiveButton(activity.getString(R.string.bind_now), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.putExtra("type", 2);
                            openPage(activity, new AccountEditPage(activity, intent));
                        }
                    });
                } else {
                    b.setMessage(activity.getString(R.string.logout_no_email_warning));
                    b.setPositiveButton(activity.getString(R.string.bind_account), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.putExtra("type", 2);
                            openPage(activity, new AccountEditPage(activity, intent));
                        }
                    });
                }
                // The logout-anyway button is the only dialog button that logs out; the positive
                // button only opens a bind page.
                b.setNegativeButton(activity.getString(R.string.logout_anyway), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logoutAndRefresh();
                    }
                });
                b.show();
            } else if (!enableLogout && !hasEmail() && Flags.advancedEnabled) {
                PromptDialog b = new PromptDialog(activity, R.layout.alert_dialog);
                if (linkedSnsExists) {
                    b.setMessage(activity.getString(R.string.logout_sns_warning));
                    b.setPositiveButton(activity.getString(R.string.bind_now), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openPage(activity, new PhoneBindPage(activity, null, null));

                        }
                    });
                } else {
                    b.setMessage(activity.getString(R.string.logout_no_phone_warning));
                    b.setPositiveButton(activity.getString(R.string.bind_account), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openPage(activity, new PhoneBindPage(activity, null, null));
                        }
                    });
                }
                b.setNegativeButton(activity.getString(R.string.logout_anyway), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logoutAndRefresh();
                    }
                });
                b.show();
            } else {
                logoutAndRefresh();
            }
        } else if (id == R.id.settings_gender_row) {
            // The gender row opens the gender popup menu through showAvatarMenu.
            showAvatarMenu();
        } else if (id == R.id.settings_account_row) {
            addRequestTag(PageUtils.refreshAccount(getHostContext(), this));
        } else if (id == R.id.settings_profile_edit_row) {
            Intent intent = new Intent();
            intent.putExtra("type", 1);
            openPage(AppContext.getContext(), new AccountEditPage(AppContext.getContext(), intent));
        } else if (id == R.id.settings_block_list) {
            openPage(getHostContext(), new BlockListPage(getHostContext(), null));
        }
    }

    @Override
    protected List<Integer> getExcludedIds() {
        // Starts from every clickable id for the current feature switch state, so settings_logout
        // is the only clickable id left out of the result.
        List<Integer> ret = new ArrayList<Integer>();
        int ids[] = getClickableIds();
        for (int id : ids) {
            ret.add(id);
        }
        // remove is called with an Integer object, so the id is removed by value rather than
        // treated as a list index.
        ret.remove(Integer.valueOf(R.id.settings_logout));
        return ret;
    }

    private void showAvatarMenu() {
        // The menu opens only while menuShowing is false and the page is not inactive.
        if (!menuShowing && !isInactive()) {
            PopupMenuUtil.PopupMenuParams params = new PopupMenuUtil.PopupMenuParams();
            params.menuRes = R.menu.gender_menu;
            params.anchor = getContentView().findViewById(R.id.settings_gender_row);
            // The horizontal offset equals the anchor's width, and getWidth returns 0 before the
            // row has been laid out.
            params.offsetX = params.anchor.getWidth();
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.listener = new ActionMenu.MenuActionListener() {

                @Override
                public void onMenuItemClick(ActionMenu menu, MenuItem item) {
                    int id = item.getItemId();
                    // The male item maps to 1, and any other item maps to 2, matching the codes
                    // refreshGender reads.
                    int gender = id == R.id.gender_male ? 1 : 2;
                    updateGender(gender);
                }

                @Override
                public void onDismiss(ActionMenu menu) {

                }
            };
            showPopupMenu(params);
        }
    }
}
