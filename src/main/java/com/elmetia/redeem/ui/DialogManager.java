/*
 * Controls a single redeem-code popup through static state. showDialog posts a DialogRequest to a
 * main-looper handler, whose callback runs showPanel. showPanel opens RedeemCodeController in the
 * lazily created shared TabPager and embeds that pager in a new PopupDialog. Closing the pager,
 * tapping the background or a "kt.dismiss" notification all lead to dismissAll, which unregisters
 * the observer and calls hidePanel. hidePanel closes the panel and the dialog and drops
 * sharedPanel, so the next getSharedPanel builds a fresh pager.
 */
package com.elmetia.redeem.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.notify.Notification;
import com.elmetia.core.AppContext;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.open.KTError;
import com.elmetia.res.Res.DimenRes;
import com.elmetia.res.Res.IdRes;
import com.elmetia.res.Res.IntegerRes;
import com.elmetia.res.Res.LayoutRes;
import com.elmetia.widget.TabPager;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class DialogManager {
    public interface CloseListener {
        void onClose();
    }

    /**
     * Created on demand by getSharedPanel and set back to null by hidePanel.
     */
    private static TabPager sharedPanel = null;

    /**
     * Package-visible so PopupDialog can null it when it closes or detaches. showDialog checks it
     * to avoid stacking a second popup.
     */
    static PopupDialog currentDialog;
    static Observer dismissObserver;

    /**
     * Synchronized so that concurrent first callers still end up sharing one pager.
     */
    public static synchronized TabPager getSharedPanel() {
        if (sharedPanel == null) {
            sharedPanel = new TabPager(AppContext.getContext());
        }
        return sharedPanel;
    }

    public static void showDialog(int type) {
        // Nothing happens until CategoryRegistry is initialized, or while the current dialog is
        // still showing.
        if (CategoryRegistry.isInitialized()) {
            if (currentDialog == null || !currentDialog.isShowing()) {
                DialogRequest dialogRequest = new DialogRequest();
                dialogRequest.cancelable = true;
                dialogRequest.animated = false;
                dialogRequest.type = type;

                // Each call creates a new main-looper handler. The message code 1 is not examined,
                // because the callback treats every message as a DialogRequest.
                Handler handl = createHandler();
                Message msg = handl.obtainMessage(1,
                        dialogRequest);
                handl.sendMessage(msg);

                // sendMessage only queues the request, so this observer is registered before
                // showPanel actually runs. Each call that gets this far replaces dismissObserver.
                dismissObserver = new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        if (data != null && data instanceof Notification) {
                            Notification notify = (Notification) data;
                            if ("kt.dismiss".equals(notify.name)) {
                                dismissAll();
                            }
                        }
                    }
                };
                NotificationCenter.addObserver(dismissObserver, "kt.dismiss");
            }
        }
    }

    public static void showPanel(final DialogRequest request) {
        Context context = AppContext.getContext();
        final TabPager tabPager = getSharedPanel();
        // The close listener travels under "closedialog" to RedeemCodeController. That page
        // forwards its params map to RedemptionResultController, which calls onClose when the user
        // finishes.
        CloseListener closeListener = new CloseListener() {

            @Override
            public void onClose() {
                dismissAll();
            }
        };
        HashMap<String, Object> bundle = new HashMap<String, Object>();
        bundle.put("closedialog", closeListener);
        tabPager.open(context, new RedeemCodeController(context, null, bundle), null, null);
        currentDialog = new PopupDialog(context, tabPager);
        // 全屏显示，不显示状态栏
        currentDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Links the request to the dialog that was just created.
        request.dialog = currentDialog;

        ViewGroup view = (ViewGroup) ((Activity) context)
                .getLayoutInflater().inflate(
                        LayoutRes.popupDialog,
                        null);
        currentDialog.addView(view);
        View background = view.findViewById(IdRes.dialogBackground);
        currentDialog.show();
        ViewGroup center = (ViewGroup) view
                .findViewById(IdRes.dialogContainer);
        ViewGroup parent = (ViewGroup) tabPager
                .getView().getParent();
        // An Android view can have only one parent, so the reused pager view is detached from any
        // previous container before it is added here.
        if (parent != null && parent.indexOfChild(tabPager.getView()) != -1) {
            parent.removeView(tabPager.getView());
        }
        center.addView(tabPager.getView());

        Resources res = context.getResources();
        int maxWidth = res.getDimensionPixelSize(DimenRes.dialogMaxWidth);
        int width = res.getInteger(IntegerRes.dialogWidth);
        int height = res.getInteger(IntegerRes.dialogHeight);
        // Float division keeps the aspect ratio: for example a width of 4 and a height of 3 give
        // 1.333, where int division would give 1. PageUtils.computeDialogSize turns the ratio and
        // the max width into the final width and height.
        float ratio = Float.valueOf(width)
                / Float.valueOf(height);
        int[] sizes = PageUtils.computeDialogSize(context,
                maxWidth, ratio);
        width = sizes[0];
        height = sizes[1];
        ViewGroup.LayoutParams lparams = view.getLayoutParams();
        lparams.width = width;
        lparams.height = height;
        view.setLayoutParams(lparams);
        // showDialog always sets cancelable to true. A background tap dismisses the popup and, if
        // a loginListener is set, reports a failed login with a "Cancelled" error.
        if (request.cancelable) {
            background.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissAll();
                    if (request.loginListener != null) {
                        request.loginListener.onLoginResult(false, null, new KTError("Cancelled", "Cancelled", "Cancelled"));
                    }
                }
            });
        } else {
            background.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the pager before the dialog, then drops the shared pager so it is rebuilt on next
     * use.
     */
    public static void hidePanel() {
        if (sharedPanel != null) {
            sharedPanel.close(AppContext.getContext());
        }
        if (currentDialog != null) {
            currentDialog.close(AppContext.getContext());
        }
        sharedPanel = null;
    }

    public static void dismissAll() {
        NotificationCenter.unregisterObserver(dismissObserver);
        hidePanel();
    }

    private static Handler createHandler() {
        return new Handler(Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                DialogManager.showPanel((DialogRequest) msg.obj);
                // Returning false lets the Handler's own handleMessage run as well after
                // showPanel.
                return false;
            }
        });
    }

}
