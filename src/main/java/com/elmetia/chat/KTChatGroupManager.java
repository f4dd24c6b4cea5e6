/*
 * Builds and tears down a single chat-group dialog whose content is a lazily created, shared
 * TabPager, with all state held in static fields. initChatGroupView stores the game code, marks a
 * load as pending and posts the settings to a main-looper handler; its callback runs
 * initChatGroupDialog, which inflates the layout, shows the dialog, opens a ChatController in the
 * widget and sizes the view. A "kt.dismiss" notification or the close button leads to close, which
 * unregisters the observer and destroys widget and dialog. loadPending and groupDialog together
 * stop a second dialog being requested while one is queued or showing.
 */
package com.elmetia.chat;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.notify.Notification;
import com.elmetia.chat.chatpanel.ChatController;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreState;
import com.elmetia.core.Flags;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.tools.Tools;
import com.elmetia.res.Res;
import com.elmetia.widget.TabPager;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class KTChatGroupManager
{
    private static TabPager                 groupWidget;
    private static View                     closeButton;
    static KTChatGroupDialog                groupDialog;
    public static ViewGroup                 rootView;
    public static String                    mGameCode          = null;
    final public static String              INTENT_KEY_CLOSE   = "closedialog";
    private static boolean                  loadPending        = false;
    static Observer                         dismissObserver;
    
    /**
     * Each call creates a new main-thread Handler; the callback ignores msg.what, so any message
     * it receives builds the dialog from msg.obj, which must be a KTChatGroupSettings.
     */
    private static Handler createMessageHandler()
    {
        return new Handler(Looper.getMainLooper(), new Handler.Callback()
        {
            
            @Override
            public boolean handleMessage(Message msg)
            {
                initChatGroupDialog((KTChatGroupSettings) msg.obj);
                return false;
            }
        });
    }
    
    public static void close()
    {
        NotificationCenter.unregisterObserver(dismissObserver);
        destroy();
    }
    
    public static void destroy()
    {
        if (groupWidget != null)
        {
            groupWidget.destroy(AppContext.getContext());
        }
        if (groupDialog != null)
        {
            groupDialog.close(AppContext.getContext());
        }
        groupWidget = null;
    }
    
    public synchronized static TabPager getInstance()
    {
        if (groupWidget == null)
        {
            groupWidget = new TabPager(AppContext.getContext());
        }
        return groupWidget;
    }
    
    /**
     * Runs on the main thread via the handler; AppContext.getContext() must be an Activity here
     * because it is cast to inflate the layout and hide system UI.
     */
    public static void initChatGroupDialog(KTChatGroupSettings settings)
    {
        // Cleared first, so even when mGameCode is null and nothing is built, later requests are
        // no longer blocked.
        loadPending = false;
        if (mGameCode != null)
        {
            Context context = AppContext.getContext();
            TabPager widget = KTChatGroupManager.getInstance();
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("chatType", 2);
            params.put("gameCode", mGameCode);
            params.put("chatType", 2);
            groupDialog = new KTChatGroupDialog(context, widget);
            // Hands the new dialog to the settings object as its container before any content is
            // added.
            settings.container = groupDialog;
            ViewGroup view = (ViewGroup) ((Activity) context).getLayoutInflater().inflate(Res.LayoutRes.chat_group_dialog, null);
            groupDialog.addView(view);
            closeButton = view.findViewById(Res.IdRes.close_button);
            groupDialog.show();
            if (Flags.fullScreen)
            {
                Tools.hideSystemUi((Activity) AppContext.getContext());
                Tools.keepScreenOn((Activity) AppContext.getContext());
                
            }
            widget.open(context, new ChatController(context, null, params), null, null);
            CoreState.getOverlayState().setShown(true);
            ViewGroup contentView = (ViewGroup) view.findViewById(Res.IdRes.content_container);
            // the shared widget may still be attached to a previous container
            if (null != widget.getView().getParent() && ((ViewGroup) widget.getView().getParent()).indexOfChild(widget.getView()) != -1)
            {
                ((ViewGroup) widget.getView().getParent()).removeView(widget.getView());
                
            }
            contentView.addView(widget.getView());
            // With a closeable dialog the button hides the overlay, saves read audio IDs and
            // closes; otherwise the button is removed from the layout.
            if (settings.closeable)
            {
                closeButton.setOnClickListener(new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        CoreState.getOverlayState().setShown(false);
                        KTChatHelper.saveReadedAudioIDs();
                        close();
                    }
                });
            }
            else
            {
                closeButton.setVisibility(View.GONE);
            }
            Resources resources = context.getResources();
            int dimensionWidth = resources.getDimensionPixelSize(Res.DimenRes.dialog_width);
            int value = resources.getInteger(Res.IntegerRes.dialog_ratio_width);
            // Converting the height to float avoids integer division: with ratio integers 16 and
            // 9, this gives 16 / 9.0 ≈ 1.78 instead of 1.
            float ratio = value / Float.valueOf(resources.getInteger(Res.IntegerRes.dialog_ratio_height)).floatValue();
            // The result is read as a two-element array, width at index 0 and height at index 1,
            // and applied to the inflated root view.
            int size[] = PageUtils.computeDialogSize(context, dimensionWidth, ratio);
            
            int widthDialog = size[0];
            int heightDialog = size[1];
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = widthDialog;
            layoutParams.height = heightDialog;
            view.setLayoutParams(layoutParams);
            // Exposes the sized layout to other code through the public static field.
            rootView = view;
        }
        
    }
    
    public static void initChatGroupView(int skin, String gameEntry)
    {
        
        // Skips when chat is unavailable, a dialog is already showing, or one is about to be built.
        if (!CategoryRegistry.isEnabled() || !KTChat.isAvailable(AppContext.getContext()) || loadPending || groupDialog != null && groupDialog.isShowing())
        {
            return;
        }
        mGameCode = gameEntry;
        KTChatGroupSettings settings = new KTChatGroupSettings();
        settings.closeable = true;
        settings.useTitleBar = false;
        settings.skin = skin;
        Handler handler = createMessageHandler();
        // Set before the message is queued so calls arriving before the handler runs are rejected
        // by the check above.
        loadPending = true;
        handler.sendMessage(handler.obtainMessage(1, settings));
        // A new observer replaces the stored one on each accepted call; close unregisters only the
        // one held here.
        dismissObserver = new Observer()
        {
            
            @Override
            public void update(Observable observable, Object data)
            {
                if (data != null && data instanceof Notification)
                {
                    if ("kt.dismiss".equals(((Notification) data).name))
                    {
                        CoreState.getOverlayState().setShown(false);
                        close();
                    }
                }
                
            }
        };
        NotificationCenter.addObserver(dismissObserver, "kt.dismiss");
    }
    
    /**
     * Only affects the button of the most recently built dialog, and does nothing before any
     * dialog has been built.
     */
    public static void setCloseButtonEnable(boolean enable)
    {
        if (closeButton != null)
        {
            closeButton.setClickable(enable);
        }
    }
    
}
