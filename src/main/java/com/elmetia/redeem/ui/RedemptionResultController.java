/*
 * The second page of the redeem popup. It lists the rewards from the check response and, if the
 * user is logged in, redeems the code right away through useRedeemCode; otherwise it shows a login
 * prompt. Tapping loginTitle either closes the whole popup through the close listener (when logged
 * in) or opens the login page. The "kt.login" notification triggers the redeem, and
 * "kt.loginregister.finish" updates the title, hides the icon and rebuilds the header. A
 * successful redeem adds rewards to CoreState only when the returned code matches and the response
 * is valid at the request time.
 */
package com.elmetia.redeem.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.notify.Notification;
import com.lanvotec.util.KTLog;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.CoreState;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.feed.RewardItemAdapter;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.community.LikeRecord;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.redeem.api.RedeemApi;
import com.elmetia.res.Res.IdRes;
import com.elmetia.res.Res.LayoutRes;
import com.elmetia.res.Res.ResString;
import com.elmetia.community.RewardResponse;
import com.elmetia.tools.Toaster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RedemptionResultController extends LifeCyclePage {
    private ListView listView;
    private TextView titleView;
    private ImageView iconView;
    private DialogManager.CloseListener closeListener;

    private RewardResponse redemptionModel;

    public RedemptionResultController(Context activity, Intent intent,
            HashMap<String, Object> params) {
        super(activity, intent);
        NotificationCenter.addObserver(this, "kt.loginregister.finish");
        NotificationCenter.addObserver(this, "kt.login");
        addBlockedTag("kt.login");
        // Both entries come from the map passed on by RedeemCodeController: the close listener
        // from DialogManager and the check response.
        closeListener = (DialogManager.CloseListener) params.get("closedialog");
        redemptionModel = (RewardResponse) params.get("models");
    }

    private ArrayList<BaseListItem> buildItems(List<LikeRecord> models) {
        ArrayList<BaseListItem> rewardItemList = new ArrayList<BaseListItem>();
        for (LikeRecord model : models) {
            // Each record must be a KTRewardItem, which matches the item class the check request
            // parses into.
            RewardItemAdapter item = new RewardItemAdapter((KTRewardItem) model);
            rewardItemList.add(item);
        }
        return rewardItemList;
    }

    private void showItems(ArrayList<BaseListItem> items) {
        ItemAdapter adapter = new ItemAdapter(getHostContext(), listView, items);
        listView.setAdapter(adapter);
        adapter.refresh();
    }

    // 更新页面展示
    private void loadContent() {
        // The views must be bound first, because redeemOrPromptLogin and showItems both use them.
        bindViews();
        redeemOrPromptLogin();
        showLoadingIndicator();
        // The list shows the rewards from the check response, not from the later redeem reply.
        showItems(buildItems((List<LikeRecord>) redemptionModel.getItems()));
    }

    @Override
    protected View createHeaderView(Context context) {

        DialogViewFactory.DialogParams dialogParams = new DialogViewFactory.DialogParams();
        // The title reflects the login state at the moment the header is built. A logged-out user
        // also gets a close button, and replaceHeader rebuilds the header after login finishes.
        if (LoginManager.isLoggedIn()) {
            dialogParams.titleText = getHostContext().getResources().getString(ResString.redemptionTitle);
        } else {
            dialogParams.titleText = getHostContext().getResources().getString(ResString.redemptionLoginTitle);
            dialogParams.showCloseButton = true;
        }
        return DialogViewFactory.buildDialogView(context, this, dialogParams);
    }

    @Override
    protected int getLayoutId() {
        return LayoutRes.redemptionResult;
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        loadContent();
        showContent();
    }

    @Override
    public int[] getClickableIds() {
        return new int[] { IdRes.loginTitle };
    }

    @Override
    protected void onNotification(Notification notification) {
        super.onNotification(notification);
        KTLog.v("KTRedemptionResultController", "Redemption.handleNotification:" + notification);
        if ("kt.login".equals(notification.name)) {
            // A login completes the flow that the prompt started by redeeming now.
            requestRewards();
        } else if ("kt.loginregister.finish".equals(notification.name)) {
            titleView.setText(ResString.redemptionLoggedIn);
            iconView.setVisibility(View.GONE);
            replaceHeader();
        }
    }

    @Override
    public void onDestroy(Context context) {
        listView = null;
        super.onDestroy(context);
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

    public void bindViews() {
        listView = (ListView) getContentView().findViewById(IdRes.rewardList);
        titleView = (TextView) getContentView().findViewById(IdRes.loginTitle);
        iconView = (ImageView) getContentView().findViewById(IdRes.loginIcon);
    }

    public void showLoadingIndicator() {
    }

    public void redeemOrPromptLogin() {
        if (LoginManager.isLoggedIn()) {
            // The request is asynchronous, so the title and icon change before any reply arrives.
            requestRewards();
            titleView.setText(ResString.redemptionLoggedIn);
            iconView.setVisibility(View.GONE);
        } else {
            // Show the login prompt and icon.
            titleView.setText(ResString.redemptionLoginPrompt);
            iconView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
        case 0:
            // Message 0 closes the entire popup through the listener, which calls
            // DialogManager.dismissAll.
            closeListener.onClose();
            break;
        default:
            break;
        }
        return super.handleMessage(msg);
    }

    public void requestRewards() {
        startLoading();
        // The code comes from the check response, and the time is captured once. It is sent with
        // the request and then reused in isValidAt, so both sides judge the same instant.
        final String code = redemptionModel.redeemCode;
        final long time = System.currentTimeMillis();
        KTNetRequestListener listener = new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object object,
                    Object callbackParams) {
                stopLoading();
                if (success) {
                    RewardResponse rewardResponse = (RewardResponse) object;
                    // If the reply carries a different code, or isValidAt fails for that time, the
                    // success reply adds nothing and shows nothing.
                    if (code.equals(rewardResponse.redeemCode) && rewardResponse.isValidAt(time)) {
                        ArrayList<KTRewardItem> models = new ArrayList<KTRewardItem>();
                        for (int j = 0; j < rewardResponse.getItems().size(); j++) {
                            models.add((KTRewardItem) rewardResponse.getItems().get(j));
                        }
                        CoreState.getInstance()
                                .addRewards(models);
                    }
                } else {
                    // On failure, openWithAnimation runs first and then the KTError description is
                    // shown as a toast.
                    openWithAnimation(AppContext.getContext(), null, null);
                    Toaster.show(((KTError) callbackParams).description);
                }
            }
        };
        addRequestTag(RedeemApi.useRedeemCode(code, time, listener));

    }
    
    @Override
    public void onClick(final View v) {
        final Activity activity = (Activity) getHostContext();
        int viewId = v.getId();
        if (viewId == IdRes.loginTitle) {
            if (LoginManager.isLoggedIn()) {
                // Close the dialog
                getHandler().sendEmptyMessage(0);
            } else {
                LoginSettings settings = new LoginSettings();
                settings.loginType = 0;
                PageUtils.switchToPageWithSettings(this, settings);
            }
        }
    }
}
