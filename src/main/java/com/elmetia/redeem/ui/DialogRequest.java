package com.elmetia.redeem.ui;

import com.elmetia.open.KTAccountManager;

/**
 * One request to show the redeem dialog, handed from DialogManager.showDialog to showPanel on the
 * main thread.
 */
public class DialogRequest {
    /** A tap outside the dialog closes it. */
    public boolean cancelable;
    public boolean animated;
    public int type;
    /** The dialog shown for this request. */
    public PopupDialog dialog;
    /** Told of a cancelled login when the dialog is closed by a tap outside. */
    public KTAccountManager.KTLoginListener loginListener;
}
