/*
 * Shows a login prompt with a title, a close button, a message picked by the intent's style extra
 * and a login button. Tapping the button sets loginPending and switches pages through PageUtils.
 * On a later onPause, if LoginManager reports a logged-in user, the page starts its loading
 * indicator and clears the flag. Separately, the page observes kt.loginregister.finish and
 * refreshes the friends tab pager when that notification arrives.
 */
package com.elmetia.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.DialogViewFactory.DialogParams;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.friends.FriendsTabHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.Res;

public class LoginResultFragment extends LifeCyclePage {
    private int style;
    /**
     * Set by the login button and cleared in onPause once a login is seen, so a user who was
     * already logged in without tapping the button does not trigger loading.
     */
    private boolean loginPending;

    public LoginResultFragment(Context context, Intent intent) {
        super(context, intent);
        NotificationCenter.addObserver(this,
                "kt.loginregister.finish");
        // Style 0 and style 1 pick between two messages. A missing extra defaults to 0, and any
        // other value leaves the text view as it was inflated.
        style = intent.getIntExtra("style", 0);
        setNavigator(PanelManager.getTabWidget());
    }

  
    @Override
    protected View createHeaderView(Context context) {
        Activity host = (Activity) context;
        DialogParams dialogParams = new DialogParams();

        dialogParams.titleText = context
                .getString(Res.ResString.loginPromptTitle);
        dialogParams.showCloseButton = true;

        return DialogViewFactory.buildDialogView(
                context, this, dialogParams);
    }

    @Override
    protected void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);

        TextView emptyView = (TextView) contentView
                .findViewById(Res.IdRes.loginHintText);
        switch (style) {
            case 0:
                emptyView.setText(context.getResources()
						.getString(Res.ResString.loginPromptMessage));
                break;
            case 1:
                emptyView.setText(context.getResources()
						.getString(Res.ResString.loginPromptAltMessage));
                break;

            default:
                break;
        }
        showContent();
    }

    @Override
    protected void onNotification(Notification notification) {
        // Other notifications that reach this observer are ignored. On a match, the friends tab
        // helper for this page's pager is refreshed.
        if (notification.matchesName("kt.loginregister.finish")) {
            FriendsTabHelper.from(getTabPager()).refresh();
        }
    }

    @Override
    public int[] getClickableIds() {
        int[] ids = { Res.IdRes.loginButton };
        return ids;
    }

    @Override
    protected int getLayoutId() {
        return Res.LayoutRes.loginPromptPage;
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
        if (loginPending && LoginManager.isLoggedIn()) {
            startLoading();
            loginPending = false;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == Res.IdRes.loginButton) {
            loginPending = true;
            PageUtils.switchToPage(this);
        }
    }
}
