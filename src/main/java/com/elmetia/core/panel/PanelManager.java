/*
 * Static entry point that owns the single MainPanel and its host. Open requests become message 1
 * on a main-looper handler, which runs doShow. doShow checks availability, closes any previous
 * panel and shows a new one in a fullscreen ControlledDialog, either on an explicit page or on a
 * chosen tab. The opening intent stays in pendingIntent so callers can mark and query handled
 * actions. dismiss closes the panel and posts "kt.dismiss".
 */
package com.elmetia.core.panel;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.SysUtils;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreState;
import com.elmetia.core.Flags;
import com.elmetia.callback.LoadingCallback;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.Res;
import com.elmetia.tools.Toaster;
import com.elmetia.widget.TabPager;

public class PanelManager {
	/**
	 * The one live panel, replaced on every doShow that gets past its checks and cleared by
	 * dismiss.
	 */
	private static MainPanel panel;
	/**
	 * Never null once doShow has passed its checks, because a null intent is replaced by an empty
	 * one.
	 */
	private static Intent pendingIntent;
	private static PanelHost host;

	public static void show() {
		openWithIntent((Intent) null);
	}

	public static void selectTab(int tabId) {
		if (panel != null) {
			panel.selectTab(tabId);
		}
	}

	public static void refreshErrorBanner(Context context, boolean isKeyboardShown) {
		if (panel != null) {
			panel.updateErrorBanner(context, isKeyboardShown);
		}
	}

	/**
	 * Opens the panel on the main thread, handling the given intent.
	 * @param intent the intent, may be null
	 */
	public static void openWithIntent(Intent intent) {
		Message message = new Message();
		message.what = 1;
		message.obj = intent;
		getMessageHandler().sendMessage(message);
	}

	public static void showLoading(LoadingCallback info) {
		if (host != null) {
			host.showLoading(info);
		}
	}

	public static void setHost(PanelHost host) {
		PanelManager.host = host;
	}

	/**
	 * Sends the same message 1 as openWithIntent; the handler tells the two apart by checking
	 * whether obj is a LifeCyclePage.
	 */
	public static void openWithPage(LifeCyclePage onePage) {
		Message message = new Message();
		message.what = 1;
		message.obj = onePage;
		getMessageHandler().sendMessage(message);
	}

	/**
	 * Stores a boolean extra named "action-handled-" plus the action, for example
	 * "action-handled-share", on the pending intent. isActionHandled reads the same key with a
	 * default of false.
	 */
	public static void markActionHandled(String action) {
		if (pendingIntent != null) {
			pendingIntent.putExtra("action-handled-" + action, true);
		}
	}

	/**
	 * Shows or hides the panel's tab bar, changing visibility only when it differs from the
	 * current value.
	 */
	public static void setVisible(boolean visible) {
		if (panel != null) {
			View root = panel.getView();
			if (root != null) {
				View tabWidget = root.findViewById(Res.IdRes.tab_bar);
				if (tabWidget != null) {
					int visibility = visible ? View.VISIBLE : View.GONE;
					if (tabWidget.getVisibility() != visibility) {
						tabWidget.setVisibility(visibility);
					}
				}
			}
		}
	}

	public static Intent getIntent() {
		return pendingIntent;
	}

	/**
	 * Display the panel
	 * 
	 * @param intent
	 * @param page
	 */
	private static void doShow(Intent intent, LifeCyclePage page) {

		// Returns silently when the registry is disabled or a needed category load has not
		// finished; only a missing network shows a toast.
		if (!CategoryRegistry.isEnabled()) {
			return;
		}
		boolean network = SysUtils.isNetworkAvailable(AppContext.getContext());
		if (!network) {
			Toaster.show(Res.ResString.network_unavailable);
			return;
		}
		if (CategoryRegistry.needsCategoryLoad() && !CategoryRegistry.isInitialized()) {
			return;
		}

		pendingIntent = intent == null ? new Intent() : intent;
		Context applicationContext = AppContext.getContext();
		if (panel != null) {
			// Ensure only one panel is shown.
			panel.close(applicationContext);
		}
		CoreState.getOverlayState().setShown(true);

		panel = new MainPanel(applicationContext);
		// The dialog gets the application context and the new panel.
		ControlledDialog dialog = new ControlledDialog(applicationContext, panel);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.show();
		// An explicit page resets tab selection and is opened in the pager. Otherwise the default
		// tab is 1000 with the new home flag, else 1002 with the friend flag, else 1004.
		if (page != null) {
			panel.reloadCurrentTab();
			getTabWidget().open(applicationContext, page, null, null);
		} else {
			int tabId;
			if(!Flags.newHomeEnabled)
			{
				tabId = Flags.friendEnabled ? 1002 : 1004;
			}
			else
			{
				tabId=1000;
			}
			// An explicit intent chooses the tab through "target-module". Without that extra, or
			// when the intent is null, the flag-based default applies.
			int idx = intent != null ? intent.getIntExtra("target-module", tabId) : tabId;
			panel.selectTab(idx);
		}
		// The open flag is set only at the end, so an early return above leaves it unchanged.
		CoreState.panelOpen = true;
	}

	public static boolean isActionHandled(String action) {
		if (pendingIntent != null) {
			return pendingIntent.getBooleanExtra("action-handled-" + action, false);
		}
		return false;
	}

	public static TabPager getTabWidget() {
		return panel != null ? panel.getTabHost() : null;
	}

	public static View getContentView() {
		if (panel != null) {
			View root = panel.getView();
			if (root != null) {
				return root.findViewById(Res.IdRes.tab_content);
			}
		}
		return null;
	}

	public static View getRootView() {
		return panel != null ? panel.getView() : null;
	}

	public static void hideLoading() {
		if (host != null) {
			host.hideLoading();
		}
	}

	/**
	 * Posts message 2 so that dismiss runs on the main thread.
	 */
	public static void scheduleDismiss() {
		getMessageHandler().sendEmptyMessage(2);
	}

	/**
	 * The panel field is cleared even when it was already null, and the dismiss notification is
	 * posted on every call.
	 */
	public static void dismiss() {
		if (panel != null) {
			panel.close(AppContext.getContext());
		}
		panel = null;
		NotificationCenter.postNotification("kt.dismiss");
	}

	/**
	 * Repeats the size computation in MainPanel.initViews, so callers can get the dialog size
	 * without building a panel.
	 */
	public static int[] getDefaultSize() {
		Context context = AppContext.getContext();
		Resources res = context.getResources();
		int maxHeight = res.getDimensionPixelSize(Res.DimenRes.panel_max_height);
		int integerWidth = res.getInteger(Res.IntegerRes.panel_width_ratio), integerHeight = res.getInteger(Res.IntegerRes.panel_height_ratio);
		float ratio = integerWidth / Float.valueOf(integerHeight).floatValue();
		return PageUtils.computeDialogSize(context, maxHeight, ratio);
	}

	/**
	 * Builds a new main-looper handler on each call. Message 1 with a null obj skips the inner
	 * block and reaches doShow with no intent and no page. Message 2 dismisses the panel.
	 */
	private static Handler getMessageHandler() {
		return new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					if (msg.obj != null) {
						if (msg.obj instanceof LifeCyclePage) {
						doShow(null, (LifeCyclePage) msg.obj);
						} else {
						doShow((Intent) msg.obj, null);
						}
						break;
					}
				doShow(null, null);
				break;
				case 2:
					dismiss();
				}
				return false;
			}
		});
	}
}
