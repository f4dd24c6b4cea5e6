/*
 * A loading-style dialog that hosts the shared chat TabPager and hands back presses to that widget
 * instead of dismissing itself. Both the explicit close path and window detachment clear
 * KTChatGroupManager.groupDialog, so the manager sees no live dialog and can build a new one on
 * the next request.
 */
package com.elmetia.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanvotec.util.DialogUtils;
import com.elmetia.core.panel.LoadingDialog;
import com.elmetia.widget.TabPager;

public class KTChatGroupDialog extends LoadingDialog
{
    private TabPager widget;
    
    public KTChatGroupDialog(Context context, TabPager widget)
    {
        super(context);
        this.widget = widget;
    }
    
    @Override
    public void close(Context context)
    {
        super.onDetachedFromWindow();
        DialogUtils.dismiss(this);
        KTChatGroupManager.groupDialog = null;
    }
    
    @Override
    public void onBackPressed()
    {
        widget.onBack(getContext());
    }
    
    @Override
    public void onCreate(Bundle inState)
    {
        super.onCreate(inState);
        this.setOnDismissListener(new OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                
            }
        });
    }
    
    @Override
    public void onDetachedFromWindow()
    {
        // Clearing the static reference here as well covers dismissals that never pass through
        // close.
        super.onDetachedFromWindow();
        KTChatGroupManager.groupDialog = null;
    }
}
