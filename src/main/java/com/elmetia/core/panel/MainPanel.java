/*
 * Builds the community panel: a transparent full-size root frame holds the main layout, which is
 * sized from resource ratios, plus a tab pager for page content and a tab bar whose items depend
 * on feature flags. The constructor registers for notifications and then builds the views and
 * tabs. From then on, avatar-change, token-expiry and message-status notifications drive avatar
 * reloads, tab switches and badge refreshes. Avatar bitmaps are rounded on a worker thread and
 * come back through the main-looper handler as message 2. Calling close runs destroy, and after
 * that the handler ignores late messages.
 */
package com.elmetia.core.panel;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.analytics.Analytics;
import com.elmetia.chat.chatpanel.ChatTab;
import com.elmetia.core.AppContext;
import com.elmetia.core.BadgeManager;
import com.elmetia.core.CoreState;
import com.elmetia.core.FeatureSwitch;
import com.elmetia.core.Flags;
import com.elmetia.friend.MessageService;
import com.elmetia.friend.panel.FriendTab;
import com.elmetia.i.hotpage.HotPageLauncher;
import com.elmetia.login.LoginManager;
import com.elmetia.msgbox.MsgBoxListLauncher;
import com.elmetia.msgbox.MsgBoxListPage;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.community.FriendModel;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.profile.AccountEntryPage;
import com.elmetia.res.Res;
import com.elmetia.tools.Toaster;
import com.elmetia.topic.ShareTopicPage;
import com.elmetia.widget.TabPager;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

/**
 * Hosts the community panel's root view, tab pager and tab bar. It observes NotificationCenter events and
 * uses a main-looper handler, so avatar work finished on a background thread is applied on the UI
 * thread.
 */
public class MainPanel implements Handler.Callback, Observer {
	/**
	 * Set by destroy. handleMessage checks it first, so an avatar message that arrives after
	 * teardown, when tabManager is already null, is dropped.
	 */
	private boolean destroyed;
	/**
	 * Bound to the main looper with this object as its callback, so messages sent from the avatar
	 * worker thread run handleMessage on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper(), this);
	/**
	 * Set by attachTo. close uses it to close the host and hide the overlay, and destroy clears
	 * it.
	 */
	private PanelHost host;
	/**
	 * Time in milliseconds of the last back press on the root page. It starts at 0, so the first
	 * press always falls outside the 3000 ms window and only shows the hint toast.
	 */
	private long lastBackPressTime;
	private FrameLayout rootView;
	private TabPager tabHost;
	private TabBar tabManager;

	/**
	 * The pager and tab bar must exist before initViews, which adds the pager's view to the layout
	 * and fills the bar.
	 */
	MainPanel(Context context) {
		tabHost = new TabPager(context);
		tabManager = new TabBar();

		NotificationCenter.addObserver(this, "kt.avatar.changed");
		NotificationCenter.addObserver(this, "kt.token.expired");
		// The message-status observer is registered only when the community flag is on; update
		// reacts to that event only under the same flag.
		if (Flags.communityEnabled)
			NotificationCenter.addObserver(this, "kt.newmsgstatus.changed");

		initViews(context);
	}

	/**
	 * Rounds the avatar with a white border of width 2 off the UI thread. The result reaches the
	 * profile tab icon through handleMessage case 2 with arg1 left at 0, which makes applyAvatar
	 * use the bitmap. A null avatar or a disabled community flag posts nothing.
	 */
	private void createCircleAvatar(final Bitmap avatar) {
		if (!Flags.communityEnabled)
			return;
		if (avatar == null)
			return;
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = BitmapUtil.createCircleBitmapWithBorder(avatar, 2,
						Color.WHITE);
				handler.obtainMessage(2, bitmap).sendToTarget();
			}
		}.start();
	}

	/**
	 * Sizes the icon to 80 percent of the smaller tab avatar dimension; for example, width 50 and
	 * height 40 give s = 40 and hn = 32. A non-zero avatarResId takes precedence over the bitmap,
	 * which is how the logged-out profile drawable is shown.
	 */
	private void applyAvatar(ImageView ivAvatar, Bitmap bitmap, int avatarResId) {
		if (!Flags.communityEnabled)
			return;
		Context applicationContext = AppContext.getContext();
		Resources res = applicationContext.getResources();
		int w = res.getDimensionPixelSize(Res.DimenRes.tab_avatar_width);
		int h = res.getDimensionPixelSize(Res.DimenRes.tab_avatar_height);
		int s = Math.min(w, h);
		int hn = (int) (s * 0.8f);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ivAvatar
				.getLayoutParams();
		// When the view has no layout params, new FrameLayout params are built from h and hn. When
		// it has them, both width and height are set to hn.
		if (lp == null) {
			lp = new FrameLayout.LayoutParams(h, hn);
		} else {
			lp.width = hn;
			lp.height = hn;
		}
		ivAvatar.setLayoutParams(lp);
		ivAvatar.setScaleType(ImageView.ScaleType.FIT_XY);
		if (avatarResId == 0) {
			ivAvatar.setImageBitmap(bitmap);
		} else {
			ivAvatar.setImageResource(avatarResId);
		}
	}

	/**
	 * Builds the view tree in a fixed order: root frame, sized main layout, pager view into the
	 * content area, then tabs, error banner and category badge. The later steps look up views
	 * under rootView, so the main layout must be added first.
	 */
	private void initViews(final Context context) {
		Resources res = context.getResources();
		// Touches still get default handling, but whether the event counts as consumed comes from
		// the shared CoreState.touchConsumed flag.
		rootView = new FrameLayout(context) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				super.onTouchEvent(event);
				return CoreState.touchConsumed;
			}
		};
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootView.setBackgroundColor(Color.TRANSPARENT);

		// Compute the dialog width/height.
		int maxHeight = res.getDimensionPixelSize(Res.DimenRes.panel_max_height);
		int integerWidth = res.getInteger(Res.IntegerRes.panel_width_ratio), integerHeight = res
				.getInteger(Res.IntegerRes.panel_height_ratio);
		// Float division of the two integer resources; for example, 16 and 9 give about 1.78,
		// where integer division would give 1.
		float ratio = integerWidth / Float.valueOf(integerHeight).floatValue();
		// The two returned values become the width and height of the centred main layout.
		int[] wh = PageUtils.computeDialogSize(context, maxHeight, ratio);
		int mx = wh[0];
		int mm = wh[1];

		// The context must be an Activity, because the cast supplies the layout inflater.
		Activity activity = (Activity) context;
		View mainLayoutView = activity.getLayoutInflater().inflate(Res.LayoutRes.panel_main, null);
		// With the community flag off, the tab bar is hidden and initTabs adds no items.
		if (!Flags.communityEnabled)
			mainLayoutView.findViewById(Res.IdRes.tab_bar).setVisibility(View.GONE);

		mainLayoutView.setLayoutParams(new FrameLayout.LayoutParams(mx, mm, Gravity.CENTER));
		rootView.addView(mainLayoutView);

		ViewGroup tabWidget = (ViewGroup) rootView.findViewById(Res.IdRes.tab_content);
		tabWidget.setLayoutParams(tabWidget.getLayoutParams());
		tabWidget.addView(tabHost.getView());

		initTabs(context);
		updateErrorBanner(context, false);
		updateBadge();

		// The close button calls close, which also destroys this panel.
		rootView.findViewById(Res.IdRes.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close(context);
			}
		});

	}

	/**
	 * Adds tabs in a fixed order. Home is the new home page under id 1000 or the message box list
	 * under 1004. Topic 1001 and chat 1005 follow their flags. Friend 1002 is added when either
	 * the friend or the topic flag is on. Profile 1003 is always added last. Each item records an
	 * analytics event before it is selected.
	 */
	private void initTabs(final Context context) {
		if (!Flags.communityEnabled)
			return;

		ViewGroup tabBar = (ViewGroup) rootView.findViewById(Res.IdRes.tab_bar);
		tabManager.setContainer(tabBar);

		if (Flags.newHomeEnabled) {

			HotPageLauncher tab = new HotPageLauncher(tabHost);
			TabItem item = new TabItem(Res.DrawableRes.tab_new_home, tab) {
				@Override
				public void onBeforeSelect() {
					Analytics.recordEvent(AppContext.getContext(), "elmetia_community_switchingtab_home",
							null);
				}
			};
			item.setTabId(1000);
			tabManager.addItem(item);

		} else {

			MsgBoxListLauncher tab = new MsgBoxListLauncher(tabHost);
			TabItem item = new TabItem(Res.DrawableRes.tab_home, tab) {
				@Override
				public void onBeforeSelect() {
					Analytics.recordEvent(AppContext.getContext(),
							"elmetia_community_switchingtab_home", null);
				}
			};
			item.setTabId(1004);
			tabManager.addItem(item);

		}

		if (Flags.topicEnabled) {
			ShareTopicPage tab = new ShareTopicPage(tabHost);
			TabItem item = new TabItem(Res.DrawableRes.tab_topic,
					tab) {
				@Override
				public void onBeforeSelect() {
					Analytics.recordEvent(AppContext.getContext(),
							"elmetia_community_switchingtab_topic", null);
				}
			};
			item.setTabId(1001);
			tabManager.addItem(item);

		}

		if (Flags.chatEnabled) {
			ChatTab tab = new ChatTab(tabHost);
			TabItem item = new TabItem(Res.DrawableRes.tab_chat, tab) {
				@Override
				public void onBeforeSelect() {
					Analytics.recordEvent(AppContext.getContext(), "elmetia_community_switchingtab_chat",
							null);
				}
			};
			item.setTabId(1005);
			tabManager.addItem(item);

		}

		if (Flags.friendEnabled || Flags.topicEnabled) {
			FriendTab tab = new FriendTab(tabHost);
			TabItem item = new TabItem(Res.DrawableRes.tab_friend, tab) {
				@Override
				public void onBeforeSelect() {
					Analytics.recordEvent(AppContext.getContext(),
							"elmetia_community_switchingtab_friend", null);
				}
			};
			item.setTabId(1002);
			tabManager.addItem(item);

		}

		AccountEntryPage tab = new AccountEntryPage(tabHost);
		TabItem item = new TabItem(Res.DrawableRes.tab_profile, tab) {
			@Override
			public void onBeforeSelect() {
				Analytics.recordEvent(AppContext.getContext(), "elmetia_community_switchingtab_profile",
						null);
			}
		};
		item.setTabId(1003);
		tabManager.addItem(item);

		// Avatar loading and badge updates look tabs up by id, so they run after every item is
		// added, and the layout update comes last.
		loadAvatar();
		updateTabStates();
		tabManager.updateLayout(context);

	}

	/**
	 * Refreshes tab badge dots from BadgeManager flags. Home uses flag 1 whatever the login state.
	 * Profile (flag 2), friend (flag 4) and chat (flag 256) show a badge only for a logged-in
	 * user.
	 */
	private void updateTabStates() {
		if (!Flags.communityEnabled)
			return;

		if (Flags.newHomeEnabled) {
			TabItem home = tabManager.findItemById(1000);
			home.setBadgeVisible(BadgeManager.isBadgeVisible(1));
		} else {
			TabItem home = tabManager.findItemById(1004);
			home.setBadgeVisible(BadgeManager.isBadgeVisible(1));
		}

		// The profile badge is gated by the topic flag, although the profile tab itself is always
		// present.
		if (Flags.topicEnabled) {
			TabItem profile = tabManager.findItemById(1003);
			if (LoginManager.isLoggedIn()) {
				profile.setBadgeVisible(BadgeManager
						.isBadgeVisible(2));
			} else {
				profile.setBadgeVisible(false);
			}

		}

		if (Flags.friendEnabled) {
			TabItem friend = tabManager.findItemById(1002);
			if (LoginManager.isLoggedIn()) {
				friend.setBadgeVisible(BadgeManager
						.isBadgeVisible(4));
			} else {
				friend.setBadgeVisible(false);
			}

		}

		if (Flags.chatEnabled) {
			TabItem chat = tabManager.findItemById(1005);
			if (chat != null) {
				if (LoginManager.isLoggedIn()) {
					chat.setBadgeVisible(BadgeManager
							.isBadgeVisible(256));
				} else {
					chat.setBadgeVisible(false);
				}

			}
		}

	}

	/**
	 * Marks the panel closed in CoreState, stops notifications, destroys the pager and clears the
	 * tab items, then drops every view reference. After this, methods that use rootView, tabHost
	 * or tabManager without a null check must not be called.
	 */
	private void destroy(Context context) {
		CoreState.panelOpen = false;
		destroyed = true;
		NotificationCenter.unregisterObserver(this);

		host = null;
		if (tabHost != null) {
			tabHost.destroy(context);
		}
		tabHost = null;
		if (tabManager != null) {
			tabManager.clearItems();
		}
		tabManager = null;

		rootView = null;
		if (Flags.friendEnabled)
			MessageService.release();
	}

	/**
	 * A logged-in user gets a circular copy of their avatar bitmap, or of the default avatar
	 * drawable when there is no bitmap and no head URL. With a head URL but no bitmap, nothing is
	 * posted here. A logged-out user gets the plain profile tab drawable posted as arg1 of message
	 * 2.
	 */
	private void loadAvatar() {
		if (!Flags.communityEnabled)
			return;
		if (LoginManager.isLoggedIn()) {

			FriendModel my = LoginManager.getLoginUser();

			Bitmap avatarImage = my.getAvatar();
			if (avatarImage != null) {
				createCircleAvatar(avatarImage);
			} else if (TextUtils.isEmpty(my.headUrl)) {
				Drawable drawable = AppContext.getContext().getResources()
						.getDrawable(Res.DrawableRes.default_avatar);
				// The default avatar resource is cast to BitmapDrawable to obtain its bitmap.
				createCircleAvatar(((BitmapDrawable) drawable).getBitmap());
			}
		} else {
			int avatarResId = Res.DrawableRes.tab_profile;
			handler.obtainMessage(2, avatarResId, 0).sendToTarget();
		}

	}

	/**
	 * Shows the category badge only while CategoryRegistry.selectedCategory is 1. It reads
	 * rootView, so it must not run after destroy.
	 */
	public void updateBadge() {

		rootView.findViewById(Res.IdRes.category_badge).setVisibility(
				CategoryRegistry.selectedCategory == 1 ? View.VISIBLE
						: View.GONE);
	}

	/**
	 * With the community flag on, the id goes to the tab bar and is ignored once the panel is
	 * destroyed. With the flag off there is no tab bar, so any id opens a message box list page in
	 * the pager.
	 */
	public void selectTab(int tabId) {
		if (Flags.communityEnabled) {
			if (tabManager != null) {
				tabManager.selectById(tabId);
			}
			return;
		}

		Context context = AppContext.getContext();
		tabHost.open(context, new MsgBoxListPage(context, null), null, null);

	}

	/**
	 * The overlay is marked hidden only when a host is attached, but destroy always runs, so a
	 * closed panel cannot be reused.
	 */
	public void close(Context context) {
		if (host != null) {
			host.close(context);
			CoreState.getOverlayState().setShown(false);
		}

		if (Flags.friendEnabled)
			MessageService.setActive(true);
		destroy(context);
	}

	/**
	 * Shows the plugin error banner only when AppContext has errors and feature switch 16384 is
	 * on, and hides it while the keyboard is shown. Tapping the banner opens a message dialog with
	 * the built error text on the pager's top page, which must be a LifeCyclePage for the cast to
	 * hold.
	 */
	void updateErrorBanner(final Context context, boolean isKeyboardShown) {
		Hashtable<String, ArrayList<KTPluginError>> errors = AppContext.getErrors();
		View errorBanner = rootView.findViewById(Res.IdRes.error_banner);
		if (errors.isEmpty() || !FeatureSwitch.isEnabled(16384L)) {
			errorBanner.setVisibility(View.GONE);
			return;
		}
		errorBanner.setVisibility(isKeyboardShown ? View.GONE : View.VISIBLE);
		errorBanner.setOnTouchListener(new TouchListener());
		errorBanner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MessageDialog dlg = new MessageDialog(context, AppContext.buildErrorMessage(context), null);
				((LifeCyclePage) tabHost.getTopPage()).openPage(context, dlg);
			}
		});
	}

	/**
	 * Adds the root view to a non-null host before storing it. Passing null only clears the stored
	 * host.
	 */
	public void attachTo(PanelHost host) {
		if (host != null) {
			host.addView(getView());
		}
		this.host = host;
	}

	public View getView() {
		return rootView;
	}

	/**
	 * With more than one page in the pager, back pops a page. On the last page, a second press
	 * within 3000 ms closes the panel: a press at 10000 ms shows the hint, and one at 12000 ms,
	 * 2000 ms later, closes it. The time is stored after either outcome.
	 */
	public void onBackPressed(Context context) {
		if (tabHost.getPageCount() > 1) {
			tabHost.onBack(context);
		} else {
			long now = System.currentTimeMillis();
			if (now - lastBackPressTime < 3000) {
				close(context);
			} else {
				Toaster.show(Res.ResString.press_back_again);
			}
			lastBackPressTime = System.currentTimeMillis();
		}
	}

	TabPager getTabHost() {
		return tabHost;
	}

	/**
	 * Only deselects all tab items. doShow calls it before opening an explicit page.
	 */
	void reloadCurrentTab() {
		if (tabManager != null) {
			tabManager.deselectAll();
		}
	}

	/**
	 * Handles message 2 only. It applies either the rounded bitmap in obj or, when arg1 is
	 * non-zero, that drawable resource to the profile tab icon. It returns false in every case.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (destroyed)
			return false;

		switch (msg.what) {
		case 2:
			if (!Flags.communityEnabled)
				break;
			TabItem tProfile = tabManager.findItemById(1003);
			if (tProfile != null)
				applyAvatar(tProfile.getIconView(), (Bitmap) msg.obj,
						msg.arg1);
			break;
		}
		return false;
	}

	/**
	 * Ignores anything that is not a Notification. An avatar change reloads the avatar. Token
	 * expiry shows a toast, hides the host's loading view and switches to profile tab 1003. The
	 * message-status check sits outside that else-if chain and runs only with the community flag
	 * on.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (data == null || !(data instanceof Notification)) {
			return;
		}
		Notification event = (Notification) data;
		if (event.matchesName("kt.avatar.changed")) {
			loadAvatar();

		} else if (event.matchesName("kt.token.expired")) {
			Toaster.show(Res.ResString.token_expired);
			PanelManager.hideLoading();
			selectTab(1003);
		}

		if (Flags.communityEnabled
				&& event.matchesName("kt.newmsgstatus.changed")) {
			updateTabStates();
		}
	}
}
