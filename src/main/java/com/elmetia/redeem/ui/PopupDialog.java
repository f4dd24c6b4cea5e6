/*
 * A dialog that hosts the shared TabPager. It sends back presses to the pager instead of
 * dismissing, and it clears DialogManager.currentDialog both on close and on detach, so showDialog
 * can open a new popup afterwards.
 */
package com.elmetia.redeem.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanvotec.util.DialogUtils;
import com.elmetia.core.panel.LoadingDialog;
import com.elmetia.widget.TabPager;

public class PopupDialog extends LoadingDialog {
    private TabPager tabPager;

    public PopupDialog(Context context, TabPager panel) {
        super(context);
        tabPager = panel;
    }

    @Override
    public void close(Context context) {
        // close calls the parent's detach hook directly and then dismisses through DialogUtils.
        // currentDialog is cleared here even if the window detach never reaches
        // onDetachedFromWindow.
        super.onDetachedFromWindow();
        DialogUtils.dismiss(this);
        DialogManager.currentDialog = null;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key does not dismiss the dialog by itself; the pager
        // decides what happens.
        tabPager.onBack(getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    @Override
    public void onDetachedFromWindow() { 
        super.onDetachedFromWindow();
        DialogManager.currentDialog = null;
    }
}
