/*
 * Collects a nickname, an optional gender and an optional avatar, then submits them with
 * AccountApi.modifyProfile to complete a login. onViewCreated shows the default avatar and ties
 * the submit button to the nickname field, which has a required rule and a length rule of 1 to
 * 128. The gender popup and the photo picker store their results in gender and avatarBitmap, which
 * onClick reads when building the FriendModel. On success, the returned profile becomes the login
 * user and LoginManager.finishLogin runs.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.activity.PhotoCallback;
import com.elmetia.activity.PhotoCallbackHolder;
import com.elmetia.community.FriendModel;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.PopupMenuUtil;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.open.KTError;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.Res;
import com.elmetia.state.InputField;
import com.elmetia.state.LengthRule;
import com.elmetia.state.RequiredRule;
import com.elmetia.state.ViewEnabledState;
import com.elmetia.tools.Toaster;
import com.elmetia.widget.menu.ActionMenu;

import java.util.HashMap;

/**
 * 编辑资料页
 */
public class ProfileEditPage extends LifeCyclePage {

    /**
     * Set only by the photo callback. While it is null, no avatar bytes are uploaded.
     */
    private Bitmap avatarBitmap;

    /**
     * 0 means not chosen, 1 male, 2 female. The gender menu only ever sets 1 or 2.
     */
    private int gender = 0;

    /**
     * Holds the nickname field as the condition for the submit button's enabled state.
     */
    private ViewEnabledState submitButtonHelper;

    /**
     * Null when the page is built with null data. It is passed unchanged to
     * LoginManager.finishLogin.
     */
    private LoginSettings loginSettings;

    public ProfileEditPage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
        if (data != null) {
            loginSettings = (LoginSettings) data.get("login_settings");
        }
    }

    /**
     * Falls back to resId only when bitmap is null and resId is not 0, so showAvatar(picked, 0)
     * never loads a resource. The cast requires resId to name a BitmapDrawable. The border width 2
     * is passed as is, with no dp conversion.
     */
    private void showAvatar(Bitmap bitmap, int resId) {
        if (bitmap == null && resId != 0) {
            bitmap = ((BitmapDrawable) getHostContext().getResources().getDrawable(resId)).getBitmap();
        }
        if (bitmap != null) {
            bitmap = BitmapUtil.createCircleBitmapWithBorder(bitmap, 2, -1);
        }
        ImageView principal = (ImageView) getContentView().findViewById(Res.IdRes.profile_avatar);
        principal.setImageBitmap(bitmap);
    }


    /**
     * Gender 0 leaves the text as the layout set it; only 1 and 2 change it.
     */
    private void showGender() {
        TextView genderView = (TextView) getContentView().findViewById(Res.IdRes.profile_gender);
        if (gender == 2) {
            genderView.setText(Res.ResString.gender_female);
        } else if (gender == 1) {
            genderView.setText(Res.ResString.gender_male);
        }
    }

    /**
     * Finishes the login flow with the stored settings, then calls openWithAnimation with no page
     * and no data.
     */
    private void finishLoginAndClose() {
        LoginManager.finishLogin(getHostContext(), loginSettings, this);
        openWithAnimation(getHostContext(), null, null);
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
        params.titleText = context.getString(Res.ResString.profile_edit_title);
        return DialogViewFactory.buildDialogView(context, this, params);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);

        showAvatar(null, Res.DrawableRes.default_avatar);

        submitButtonHelper = new ViewEnabledState(view.findViewById(Res.IdRes.profile_submit));
        InputField textField = new InputField((TextView) view.findViewById(Res.IdRes.profile_nickname));
        textField.addListener(RequiredRule.getInstance());
        textField.addListener(new LengthRule(1, 128));
        submitButtonHelper.addCondition(textField);
        submitButtonHelper.refresh();
        showContent();
    }

    @Override
    protected int getLayoutId() {
        return Res.LayoutRes.profile_edit_page;
    }

    @Override
    protected int[] getClickableIds() {
        return new int[]{Res.IdRes.profile_submit, Res.IdRes.profile_gender, Res.IdRes.profile_avatar};
    }

    @Override
    public void onDestroy(Context context) {
        // Drops the reference to the picked photo when the page is destroyed.
        avatarBitmap = null;
        super.onDestroy(context);
    }

    /**
     * The body is empty and the base class is not called, so the back key neither leaves the page
     * nor runs any inherited handling.
     */
    @Override
    public void onBackPressed(Context context) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The nickname is sent as typed. The avatar is JPEG-encoded only when a photo was picked.
        // For example, with no photo and the female item chosen, the request carries gender 2 and
        // null bytes.
        if (id == Res.IdRes.profile_submit) {
            EditText nicknameTextView = (EditText) getContentView().findViewById(Res.IdRes.profile_nickname);
            String nickname = nicknameTextView.getText().toString();

            FriendModel profile = new FriendModel();
            profile.gender = gender;
            profile.nickname = nickname;

            byte[] bytes = null;
            if (avatarBitmap != null) {
                bytes = BitmapUtil.bitmapToJpeg(avatarBitmap);
            }
            startLoading();

            addRequestTag(AccountApi.modifyProfile(profile, null, bytes, new KTNetRequestListener() {

                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object result, Object error) {
                    stopLoading();
                    if (succeed) {
                        // The profile returned by the server replaces the login user before the
                        // flow finishes.
                        LoginManager.setLoginUser((FriendModel) result);
                        finishLoginAndClose();
                    } else {
                        // The error object is cast to KTError, and its description is shown as it
                        // is.
                        KTError err = (KTError) error;
                        Toaster.show(err.description);
                    }
                }

            }));
        } else if (id == Res.IdRes.profile_gender) {
            PopupMenuUtil.PopupMenuParams params = new PopupMenuUtil.PopupMenuParams();
            // The popup anchors to the tapped gender view and reports picks to the listener below.
            params.anchor = v;
            params.menuRes = Res.MenuRes.gender_menu;
            params.listener = new ActionMenu.MenuActionListener() {

                @Override
                public void onMenuItemClick(ActionMenu menu, MenuItem item) {
                    int menuId = item.getItemId();
                    // Any item other than the female entry maps to 1 (male).
                    gender = menuId == Res.IdRes.gender_female ? 2 : 1;
                    showGender();
                }

                @Override
                public void onDismiss(ActionMenu menu) {
                }
            };
            this.showPopupMenu(params);
        } else if (id == Res.IdRes.profile_avatar) {
            // The picker reports back through the static PhotoCallbackHolder.callback, so it is
            // set before the activity starts. The intent carries need_crop set to true.
            final Activity activity = (Activity) getHostContext();
            Intent intent = new Intent();
            intent.setClass(activity, GetPhotoActivity.class);
            intent.putExtra("need_crop", true);
            PhotoCallback action = new PhotoCallback() {

                @Override
                public void onPhotoSelected(Bitmap bitmap, Uri uri) {
                    // A null bitmap leaves the previous avatar and avatarBitmap in place.
                    if (bitmap != null) {
                        avatarBitmap = bitmap;
                        showAvatar(avatarBitmap, 0);
                    }
                }
            };
            PhotoCallbackHolder.callback = action;
            activity.startActivity(intent);
        }
    }


}
