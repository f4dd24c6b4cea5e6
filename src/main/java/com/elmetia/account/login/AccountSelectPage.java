/*
 * Shows the saved accounts a user can log in with and passes the chosen one to the next login
 * step. The constructor settles extras, loginSettings and userModels, taking them from the passed
 * map or from LoginUserStore, and subscribes to three notifications. Once the view exists,
 * refreshAccountList turns userModels into list items, and showAccountList picks one of three
 * outcomes. With no accounts it opens AccountLoginPage and leaves, with one it binds the
 * single-account view, and with more it fills the ListView. Selection arrives through
 * onItemAction, and the login button puts the chosen user into extras and opens
 * AccountSelectPage2.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.ViewUtils;
import com.lanvotec.util.bitmap.BitmapCache;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.community.UserItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.feed.SingleChoiceAdapter;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.login.LoginSettings;
import com.elmetia.login.LoginUserStore;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.Res;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.tools.Toaster;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists saved accounts to log in with. A single account gets its own view. If there are none, the
 * page opens AccountLoginPage and leaves.
 */
public class AccountSelectPage extends LifeCyclePage implements  FeedPage{

    /**
     * After the constructor this is never null and always holds login_settings. The same map is
     * handed to the AccountLoginPage it opens.
     */
    HashMap<String, Object> extras;

    /**
     * List items report back here. Action 0 carries the picked UserItem and action 1 a
     * deselection. The login button is enabled or disabled to match, and any other action code is
     * ignored.
     */
    @Override
    public void onItemAction(BaseListItem adapter, int action, Object data) {
        switch (action) {
        case 0:
            // item selected
            selectedUser = (UserItem) data;
            getContentView().findViewById(Res.IdRes.account_login).setEnabled(true);
            break;
        case 1:
            // item unselected
            if (selectedUser != null) {
                selectedUser = null;
            }
            getContentView().findViewById(Res.IdRes.account_login).setEnabled(false);
            break;
        default:
            break;
        }
    }

    /**
     * This is static, so all instances of the page share it. bindUserInfo replaces it, and
     * onResume and onDestroy set it back to null.
     */
    private static ImageViewLoader avatarLoader;

    /**
     * This is also static. It holds the shared avatar cache from BitmapHelper with the circle-crop
     * processor attached, and onResume and onDestroy detach that processor again.
     */
    private static BitmapCache imageCache;

    // 登陆设置对象
    private LoginSettings loginSettings;

    private ListView accountList;

    private ItemAdapter accountAdapter;

    /**
     * Set by onItemAction or bindUserInfo and sent as login_usermodel on the login click. It is
     * null while nothing is selected.
     */
    private UserItem selectedUser;

    private ArrayList<UserItem> userModels;

    public AccountSelectPage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
        extras = data;
        if (extras != null) {
            loginSettings = (LoginSettings) data.get("login_settings");
        } else {
            extras = new HashMap<String, Object>();
        }
        if (loginSettings == null) {
            loginSettings = new LoginSettings();
        }
        // Passing userModels in extras skips the store read, so the page shows exactly the list it
        // was given.
        if (extras.containsKey("userModels")) {
            userModels = (ArrayList<UserItem>) extras.get("userModels");
        } else {
            userModels = LoginUserStore.loadAccounts(AppContext.getContext(), true);
        }
            // Writing the settings back means a default LoginSettings created above also reaches
            // AccountLoginPage and AccountSelectPage2, which receive this same map.
            extras.put("login_settings", loginSettings);
        // 注册登陆监听器
        NotificationCenter.addObserver(this, "kt.loginregister.finish");

        // Both SSO events make onNotification reload the accounts and redraw.
        NotificationCenter.addObserver(this, "kt.sso.disabled");
        NotificationCenter.addObserver(this, "kt.sso.deleted");
    }

    /**
     * Hides the list container, shows the single-account layout and makes user the selection, so
     * the login button can send it without a list tap. With a headUrl the avatar is loaded at
     * ImageConfig.avatarSize on both sides; without one, the bundled default is decoded. Either
     * way it is cropped to a circle with a 2 dp border.
     */
    private void bindUserInfo(UserItem user) {
        selectedUser = user;
        getContentView().findViewById(Res.IdRes.account_list_container).setVisibility(View.GONE);
        getContentView().findViewById(Res.IdRes.single_account_container).setVisibility(View.VISIBLE);

        final ImageView imageView = (ImageView) getContentView().findViewById(Res.IdRes.single_account_avatar);
        imageCache = BitmapHelper.getAvatarCache();
        // The processor stays attached to the shared cache until onResume or onDestroy clears it.
        imageCache.setProcessor(new BitmapCache.BitmapProcessor() {

            @Override
            public Bitmap process(String key, Bitmap bitmap) {
                return BitmapUtil.createCircleBitmapWithBorder(bitmap, ViewUtils.dpToPx(getHostContext(), 2.0f),
                        -15290837);
            }
        });
        avatarLoader = new ImageViewLoader(imageView, imageCache) {

            @Override
            protected void showBitmap(View imageView, Bitmap bitmap) {
                if (bitmap != null) {
                    bitmap = BitmapUtil.createCircleBitmapWithBorder(bitmap, ViewUtils.dpToPx(getHostContext(), 2.0f),
                            -15290837);
                }
                super.showBitmap(imageView, bitmap);
            }
        };
        avatarLoader.setPlaceholder(Res.DrawableRes.avatar_placeholder);
        if (!TextUtils.isEmpty(user.user.headUrl)) {
            String imageUrl = ImageViewLoader
                    .sizedUrl(user.user.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize);
            avatarLoader.loadImage(imageUrl, imageView);
        } else {

            // With no headUrl, the loader and cache are bypassed and the drawable is cropped
            // directly.
            Bitmap bitmap = BitmapFactory.decodeResource(AppContext.getContext().getResources(), Res.DrawableRes.default_avatar);
            bitmap = BitmapUtil.createCircleBitmapWithBorder(bitmap, ViewUtils.dpToPx(getHostContext(), 2.0f),
                    -15290837);
            imageView.setImageBitmap(bitmap);
        }

        TextView nicknameTextView = (TextView) getContentView().findViewById(Res.IdRes.single_account_nickname);
        nicknameTextView.setText(user.user.nickname);
    }

    /**
     * items is null only when buildAccountItems found no accounts. With exactly one item,
     * userModels.get(0) is shown, which relies on items and userModels having the same length.
     */
    private void showAccountList(ArrayList<BaseListItem> items) {

        if (items == null) {
            openPage(getHostContext(), new AccountLoginPage(AppContext.getContext(), null, extras));
            onLeave(getHostContext());
        } else if (items.size() == 1) {
            bindUserInfo(userModels.get(0));
        } else {
            accountAdapter = new ItemAdapter(getHostContext(), accountList, items);
            accountList.setAdapter(accountAdapter);
        }
    }

    /**
     * Must run after the content view exists, because findAccountList looks up the ListView in it.
     */
    private void refreshAccountList() {
        findAccountList();
        ArrayList<BaseListItem> items = buildAccountItems();
        showAccountList(items);
    }

    private void findAccountList() {
        accountList = (ListView) getContentView().findViewById(Res.IdRes.account_list);
    }

    /**
     * Passes true only for index 0, so accounts A, B and C get the flags true, false and false. A
     * null or empty userModels yields null rather than an empty list, which showAccountList treats
     * as no accounts.
     */
    private ArrayList<BaseListItem> buildAccountItems() {
        ArrayList<BaseListItem> items = new ArrayList<BaseListItem>();
        if (userModels != null && userModels.size() != 0) {
            for (int i = 0; i < userModels.size(); i++) {
                if (i == 0) {
                    items.add(new SingleChoiceAdapter(this, userModels.get(i), true));
                } else {
                    items.add(new SingleChoiceAdapter(this, userModels.get(i), false));
                }
            }
        } else {
            items = null;
        }
        return items;
    }

    // 头部
    @Override
    protected View createHeaderView(Context context) {
        DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
        params.titleText = context.getString(Res.ResString.select_account_title);
        params.showCloseButton = loginSettings.showCloseButton;
        return DialogViewFactory.buildDialogView(context, this, params);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        refreshAccountList();
        showContent();
    }

    @Override
    protected int[] getClickableIds() {
        return new int[]{Res.IdRes.account_login, Res.IdRes.account_other};
    }

    @Override
    protected int getLayoutId() {
        return Res.LayoutRes.account_select_page;
    }

    /**
     * Clears the selection and releases the static processor and loader, so the shared cache no
     * longer crops through this page.
     */
    @Override
    public void onDestroy(Context context) {
        selectedUser = null;
        if (imageCache != null) {
            imageCache.setProcessor((BitmapCache.BitmapProcessor) null);
            imageCache = null;
        }
        avatarLoader = null;
        super.onDestroy(context);
    }

    @Override
    public void onNotification(Notification notification) {
        // After an SSO change that leaves the store empty, refreshAccountList opens
        // AccountLoginPage and leaves.
        if (notification.matchesName("kt.loginregister.finish")) {
            onLeave(getHostContext());
        } else if (notification.matchesName("kt.sso.deleted") || notification.matchesName("kt.sso.disabled")) {
            userModels = LoginUserStore.loadAccounts(AppContext.getContext(), true);
            refreshAccountList();
        }
    }

    @Override
    public void onBackPressed(Context context) {
        // With priority 0 the page leaves on back, unless isHandlingBack claims back, which
        // happens when it is not closable.
        if (loginSettings.priority == 0) {
            if (!this.isHandlingBack()) {
                onLeave(context);
            }
        }
    }

    @Override
    protected boolean isHandlingBack() {
        // Back is claimed only when the close button is hidden and priority is not 1. For example,
        // showCloseButton false with priority 0 returns true, so onBackPressed does nothing.
        if (!loginSettings.showCloseButton && !(loginSettings.priority == 1)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onResume(Context context) {
        // Resuming detaches the processor and loader just as onDestroy does, before the base class
        // resumes.
        if (imageCache != null) {
            imageCache.setProcessor((BitmapCache.BitmapProcessor) null);
            imageCache = null;
        }
        avatarLoader = null;
        super.onResume(context);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == Res.IdRes.account_login) {
            // Without a network connection, only a toast is shown and no page opens.
            if (!SysUtils.isNetworkAvailable(AppContext.getContext())) {
                Toaster.show(Res.ResString.network_unavailable);
            } else {
                // selectedUser may be the user bound by bindUserInfo rather than one picked from
                // the list.
                extras.put("login_usermodel", selectedUser);
                extras.put("login_settings", loginSettings);
                openPage(getHostContext(), new AccountSelectPage2(getHostContext(), null, extras));
            }
        } else if (id == Res.IdRes.account_other) {
            // Opens AccountLoginPage with the same extras without leaving this page.
            openPage(getHostContext(), new AccountLoginPage(AppContext.getContext(), null, extras));
        }
    }

}
