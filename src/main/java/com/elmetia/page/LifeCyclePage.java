/*
 * Base page that builds a page's view tree, drives a delayed loading indicator, queues
 * notifications while the page is inactive and tears everything down on destroy. createRootView
 * puts the subclass content under a hidden clickable cover (id 4000) inside a FrameLayout,
 * optionally below a header (id 1000), and keeps it invisible until showContent or showEmptyState
 * runs. scheduleLoading and stopLoading share the loadingShown flag and post messages 1001 and
 * 1002 to a main-looper handler, which handleMessage turns into view changes. update queues
 * notifications that arrive while the page is inactive and onResume replays them. onDestroy
 * cancels each request recorded through addRequestTag.
 */
package com.elmetia.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyboardUtil;
import com.elmetia.analytics.Analytics;
import com.elmetia.callback.LoadingCallback;
import com.elmetia.core.CoreState;
import com.elmetia.core.Flags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.core.panel.PopupMenuUtil;
import com.elmetia.network.request.RequestManager;
import com.elmetia.res.Res;
import com.elmetia.topics.FavoriteTopicsController;
import com.elmetia.widget.BasePage;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.TabPager;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * 一个管理生命周期的基础页面
 * 
 */
public abstract class LifeCyclePage extends BasePage implements Handler.Callback, View.OnClickListener,
        PullRefreshView.OnRefreshListener, Observer {
    /**
     * 主要view
     */
    protected View contentView;

    /**
     * Host context returned by getHostContext; createContentView, addMoreGameButton and
     * showPopupMenu cast it to Activity, so pages that use them need an Activity here.
     */
    private Context context;

    /**
     * Tags recorded by addRequestTag, in call order; cancelLastRequest cancels and removes the
     * newest one and onDestroy cancels all that remain.
     */
    private ArrayList<Integer> requestTags;
    /**
     * 屏蔽列表
     */
    protected ArrayList<String> blockedTags;

    /**
     * Optional navigator from setNavigator; while null, getNavigator falls back to getTabPager().
     */
    private TabPager navigator;
    /**
     * Created lazily by getHandler on the main looper, with this page as its callback.
     */
    private Handler handler;
    /**
     * True from scheduleLoading or startAsyncLoad until stopLoading or message 1002 clears it;
     * while true, further scheduleLoading calls post nothing.
     */
    private boolean loadingShown;

    /**
     * Notifications received while the page is inactive; created on first use, replayed by
     * flushPendingNotifications and dropped by onDestroy.
     */
    private Vector<Notification> pendingNotifications;

    /**
     * 构造函数
     * 
     * @param context
     *            上下文
     */
    public LifeCyclePage(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * 构造函数
     * 
     * @param context
     *            上下文
     * @param intent
     *            意图
     */
    public LifeCyclePage(Context context, Intent intent) {
        this(context, intent, null);
    }

    /**
     * 构造函数
     * 
     * @param context
     *            上下文
     * @param intent
     *            意图
     * @param viewState
     *            视图状态
     */
    public LifeCyclePage(Context context, Intent intent, HashMap<String, Object> viewState) {
        super(context);
        this.context = context;
    }

    @Override
    protected View createRootView(Context context) {
        // Builds from the inside out: a FrameLayout holding the subclass content and the cover,
        // then an optional vertical LinearLayout with the header on top, then an optional outer
        // FrameLayout.
        View headerView = createHeaderView(context);

        // Kept in the contentView field so that showContent and showEmptyState can reveal it
        // later.
        contentView = new FrameLayout(context);
        contentView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        View realContentView = createContentView(context);

        // The cover is added after the real content, so it sits above it; because it is clickable,
        // it takes the touches on the content while handleMessage shows it for a transparent load,
        // finding it by id 4000.
        View loadingCover = new View(context);
        loadingCover.setVisibility(View.GONE);
        loadingCover.setClickable(true);
        loadingCover.setId(4000);
        loadingCover.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        ((ViewGroup) contentView).addView(realContentView);
        ((ViewGroup) contentView).addView(loadingCover);

        View resultView = contentView;

        // The header gets id 1000, which getRootView and replaceHeader use to find it again.
        if (headerView != null) {
            headerView.setId(1000);
            LinearLayout container = new LinearLayout(context);
            container.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            container.setOrientation(LinearLayout.VERTICAL);
            container.addView(headerView);
            container.addView(contentView);
            resultView = container;
        }

        // onDestroy checks this same condition before it looks for the more-game button with id
        // 3000.
        if (Flags.isMoreGameEnable && getExtraHeaders() != null) {
            FrameLayout container2 = new FrameLayout(context);
            container2.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            container2.addView(resultView);
            resultView = container2;
        }

        // The content stays hidden, while the header stays visible, until showContent or
        // showEmptyState runs.
        contentView.setVisibility(View.INVISIBLE);

        // The outermost view carries id 2000, whichever wrapper it turned out to be.
        resultView.setId(2000);

        return resultView;
    }

    /**
     * Reveals the content if it is not visible yet, then also makes the header indicator visible.
     */
    protected void showContent() {
        if (contentView != null && contentView.getVisibility() != View.VISIBLE) {
            contentView.setVisibility(View.VISIBLE);
        }
        showHeaderIndicator();
    }

    /**
     * A non-zero getLayoutId is inflated with the host Activity's inflater and no parent; with 0,
     * createContent supplies the view instead.
     */
    private View createContentView(Context context) {
        int layoutId = getLayoutId();
        View view = null;
        if (layoutId != 0) {
            view = ((Activity) context).getLayoutInflater().inflate(layoutId, null);
        } else {
            view = createContent(context);
        }
        return view;
    }

    /**
     * Default for pages whose getLayoutId returns 0; such pages override this to build their
     * content in code.
     */
    protected View createContent(Context context) {
        // Override me
        return null;
    }

    /**
     * 创建头视图
     * 
     * @param context
     *            上下文
     * @return 视图
     */
    protected View createHeaderView(Context context) {
        return null;
    }

    /**
     * 添加请求标识
     * 
     * @param requestTag
     *            请求标识
     */
    public synchronized void addRequestTag(int requestTag) {
        if (requestTags == null) {
            requestTags = new ArrayList<Integer>();
        }
        requestTags.add(requestTag);
    }

    @Override
    protected void onViewCreated(Context context, View contentView) {
        // Runs in this order: the base setup, then the keyboard is hidden through hideLoading, the
        // pull-to-refresh listener is set if the layout has one, click handlers are bound and the
        // more-game button is added.
        super.onViewCreated(context, contentView);
        hideLoading();
        PullRefreshView refreshView = getRefreshView();
        if (refreshView != null) {
            refreshView.setOnRefreshListener(this);
        }
        bindClickListeners(contentView);
        if (Flags.isMoreGameEnable) {
            addMoreGameButton(contentView);
        }
    }

    /**
     * Each id from getClickableIds that exists under contentView gets this page as its click
     * listener and, unless getExcludedIds lists it, a new TouchListener; ids that are not found
     * are skipped.
     */
    private void bindClickListeners(View contentView) {
        int[] btnIds = getClickableIds();
        View btn = null;
        if (btnIds != null) {
            int total = btnIds.length;
            for (int i = 0; i < total; i++) {
                btn = contentView.findViewById(btnIds[i]);
                if (btn != null) {
                    btn.setOnClickListener(this);
                    List<Integer> excludeIDs = getExcludedIds();
                    if (excludeIDs == null || !excludeIDs.contains(btnIds[i])) {
                        btn.setOnTouchListener(new TouchListener());
                    }
                }
            }
        }
    }

    /**
     * Ids that keep the click listener but get no TouchListener; null excludes none.
     */
    protected List<Integer> getExcludedIds() {
        return null;
    }

    /**
     * Ids of views to wire to onClick; null means none.
     */
    protected int[] getClickableIds() {
        return null;
    }

    /**
     * 进入页面
     * 
     * @param context
     *            上下文
     * @param page
     *            页面参数
     */
    public void openPageWithContext(Context context, BasePage page) {
        // canNavigate turns down only a null page.
        if (canNavigate(page)) {
            getNavigator().open(context, page, null, null);
        }
    }

    /**
     * 动画显示页面
     * 
     * @param context
     *            上下文
     * @param enterAni
     *            进入动画
     * @param leaveAni
     *            离开动画
     */
    public void openWithAnimation(Context context, Animation enterAni, Animation leaveAni) {
        // If this page is the pager's top page, the pager is shown with the given animations;
        // otherwise this page is closed from the pager.
        TabPager pager = getTabPager();
        if (pager != null) {
            if (pager.getTopPage() == this) {
                pager.show(context, enterAni, leaveAni);
            } else {
                pager.close(context, this);
            }
        }
    }

    /**
     * 处理通知
     * 
     * @param notification
     *            通知
     */
    protected void onNotification(Notification notification) {
    }

    /**
     * 打开一个页面
     * 
     * @param page
     *            页面
     */
    public void openPage(BasePage page) {
        if (canNavigate(page)) {
            // Same as openPage(Context, BasePage), but uses the host context.
            getNavigator().open(getHostContext(), page, null, null);
        }

    }

    /**
     * 打开一个页面
     * 
     * @param context
     *            上下文
     * @param page
     *            页面
     */
    public void openPage(Context context, BasePage page) {
        if (canNavigate(page)) {
            getNavigator().open(context, page, null, null);
        }
    }

    /**
     * 是否可以导航到指定页面
     * 
     * @param newController
     *            另一个页面
     * @return 是否可以导航
     */
    private boolean canNavigate(BasePage newController) {
        // Returns false only for a null page. When the navigator's top page has the same class as
        // the new page, the top page is shown first, but can stays true, so the caller still opens
        // the new page: a top page and a new page of one class lead to show() and then open().
        boolean can = true;
        if (newController != null) {
            TabPager navi = getNavigator();
            if (navi != null) {
                BasePage top = navi.getTopPage();
                if (top != null) {
                    if (top.getClass() == newController.getClass()) {
                        navi.show(getHostContext(), null, null);
                    }
                }
            }
        } else {
            can = false;
        }
        return can;
    }

    /**
     * 获得导航对象
     * 
     * @return 导航对象
     */
    private TabPager getNavigator() {
        // A navigator set by setNavigator takes precedence over the tab pager.
        return navigator != null ? navigator : getTabPager();
    }

    /**
     * 设置导航器
     * 
     * @param navigator
     *            导航器
     */
    public void setNavigator(TabPager navigator) {
        this.navigator = navigator;

    }

    /**
     * 延迟显示加载状态
     * 
     * @param transparent
     *            是否显示遮罩
     * @param metaBehavior
     *            是否显示底部加载视图
     */
    public void scheduleLoading(boolean transparent, boolean metaBehavior) {
        int interval = 200;
        // loadingShown is set before posting, so a second call made before stopLoading posts
        // nothing. If stopLoading runs within the 200 ms, message 1002 goes out at once and the
        // delayed 1001 finds the flag false and shows nothing.
        if (!loadingShown) {
            loadingShown = true;
            Handler handler = getHandler();
            // The two booleans travel as arg1 and arg2, with 1 for true and 0 for false.
            Message msg = handler.obtainMessage(1001, transparent ? 1 : 0,
                    metaBehavior ? 1 : 0);
            handler.sendMessageDelayed(msg, interval);
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        // handled is never set, so this returns false for every message.
        boolean handled = false;
        View contentRoot = null;
        View loadingIndicator = null;
        switch (msg.what) {
            case 1001:
                // Because the message is delayed, it can arrive after the page is destroyed or
                // after stopLoading has run, and both cases are checked here.
                if (!isDestroyed()) {
                    if (loadingShown) {
                        contentRoot = getContentView();
                        loadingIndicator = contentRoot.findViewById(Res.IdRes.ID_LOADING_INDICATOR);
                        if (loadingIndicator != null) {
                            PullRefreshView refreshView = getRefreshView();
                            // While the pull-to-refresh header is refreshing, the indicator stays
                            // invisible, so the header's own animation is the only one shown.
                            boolean isHeadRefreshAnimating = (refreshView == null ? false
                                    : refreshView.isRefreshing());
                            loadingIndicator.setVisibility((isHeadRefreshAnimating ? View.INVISIBLE
                                    : View.VISIBLE));
                            boolean transparent = msg.arg1 > 0;
                            // A transparent load also shows the clickable cover from
                            // createRootView.
                            if (transparent) {
                                View loaingmask = contentRoot.findViewById(4000);
                                if (loaingmask != null) {
                                    loaingmask.setVisibility(View.VISIBLE);
                                }
                            }

                            boolean metaBehavior = msg.arg2 > 0;
                            // metaBehavior also reveals the list footer view.
                            if (metaBehavior) {
                                View footerView = contentRoot.findViewById(Res.IdRes.KT_LISTVIEW_FOOTERVIEW);
                                if (footerView != null) {
                                    footerView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
                break;
            case 1002:
                // Also hides the panel's cover that startAsyncLoad shows.
                PanelManager.hideLoading();
                if (!isDestroyed()) {
                    loadingShown = false;
                    contentRoot = getContentView();
                    loadingIndicator = contentRoot.findViewById(Res.IdRes.ID_LOADING_INDICATOR);
                    // The cover and the footer are reset only when the loading indicator exists in
                    // the content.
                    if (loadingIndicator != null) {
                        loadingIndicator.setVisibility(View.INVISIBLE);
                        View loaingmask = getContentView().findViewById(4000);
                        if (loaingmask != null) {
                            loaingmask.setVisibility(View.GONE);
                        }
                        View footerView = contentRoot.findViewById(Res.IdRes.KT_LISTVIEW_FOOTERVIEW);
                        if (footerView != null) {
                            footerView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed(Context context) {
        super.onBackPressed(context);
        // After the base handling, onEnter shows this page if it is on top and closes it
        // otherwise.
        onEnter(context);
    }

    /**
     * 进入页面
     * 
     * @param context
     *            上下文
     */
    public void onEnter(Context context) {
        // onEnter and onLeave both call openWithAnimation without animations.
        openWithAnimation(context, null, null);
    }

    /**
     * 离开页面
     * 
     * @param context
     *            上下文
     */
    public void onLeave(Context context) {
        openWithAnimation(context, null, null);
    }

    @Override
    public void onResume(Context context) {
        // Hides the soft keyboard, which is all hideLoading does, before the base resume.
        hideLoading();
        super.onResume(context);
        // A tab's root page shows the tab bar again, which onPause hid for the page pushed over it.
        if (getTabPager() == PanelManager.getTabWidget() && getTabPager().getPageCount() == 1) {
            PanelManager.setVisible(Flags.communityEnabled);
        }
        // What came while the page was covered is handled once it shows again.
        flushPendingNotifications();
    }

    /**
     * Updates the panel visibility and mode.
     */
    @Override
    public void onPause(Context context) {
        // While the page belongs to the tab widget's pager, the tab bar is hidden unless
        // isHandlingBack returns true; onResume shows it again for the root page.
        super.onPause(context);

        if (getTabPager() == PanelManager.getTabWidget()) {
            PanelManager.setVisible(isHandlingBack());
        }
        // The mode is set and the user-action notification posted on every pause, whatever the
        // pager.
        CoreState.setMode(1);
        NotificationCenter.postNotification("kt.useraction");
    }

    /**
     * 获得布局id
     * 
     * @return 布局id
     */
    protected abstract int getLayoutId();

    /**
     * 是否正在处理后退
     * 
     * @return 是否正在处理后退
     */
    protected boolean isHandlingBack() {
        // Returns false by default, so pausing hides the tab bar.
        return false;
    }

    @Override
    public void onDestroy(Context context) {
        // Unregistered first, so that no update call arrives while the page is being torn down.
        NotificationCenter.unregisterObserver(this);
        // stopLoading posts message 1002 if a load was shown, and that message also hides the
        // panel cover.
        stopLoading();
        hideLoading();
        PullRefreshView refreshView = getRefreshView();
        if (refreshView != null) {
            refreshView.setOnRefreshListener(null);
        }
        // Undoes what bindClickListeners set, looking the ids up under getContentView().
        int[] clickables = getClickableIds();
        View btn = null;
        if (clickables != null) {
            int total = clickables.length;
            for (int i = 0; i < total; i++) {
                btn = getContentView().findViewById(clickables[i]);
                if (btn != null) {
                    btn.setOnClickListener(null);
                    btn.setOnTouchListener(null);
                }
            }
        }

        // getRootView returns the header, so the panel plugin views are searched for only inside
        // it.
        View contentRoot = getRootView();

        if (contentRoot != null) {
            View panelPlugin = contentRoot.findViewById(Res.IdRes.KT_PANEL_PLUGIN_SCORE);
            if (panelPlugin != null) {
                panelPlugin.setOnTouchListener(null);
                panelPlugin.setOnClickListener(null);
            }

            panelPlugin = contentRoot.findViewById(Res.IdRes.KT_PANEL_PLUGIN_ACH);
            if (panelPlugin != null) {
                panelPlugin.setOnTouchListener(null);
                panelPlugin.setOnClickListener(null);
            }
        }

        // This is the same condition under which addMoreGameButton added the view with id 3000.
        if (Flags.isMoreGameEnable && getExtraHeaders() != null) {
            View extraHeader = getContentView().findViewById(3000);
            if (extraHeader != null) {
                extraHeader.setOnClickListener(null);
            }
        }

        // Each adapter view named by getAdapterIds has its ItemAdapter released and is then
        // detached from it.
        int[] adapterIds = getAdapterIds();
        if (adapterIds != null) {
            ItemAdapter adapter;
            AdapterView adapterView;
            int total = adapterIds.length;
            for (int i = 0; i < total; i++) {
                adapterView = (AdapterView) getContentView()
                        .findViewById(adapterIds[i]);
                if (adapterView != null) {
                    adapter = ItemAdapter.from(adapterView);
                    if (adapter != null) {
                        adapter.release();
                    }
                    adapterView.setAdapter(null);
                }
            }
        }

        // Drops the queued notifications; flushPendingNotifications checks isDestroyed before it
        // touches the queue again.
        if (pendingNotifications != null) {
            pendingNotifications.clear();
            pendingNotifications = null;
        }

        // Every tag still recorded is cancelled while the list's lock is held, with a verbose log
        // line when logging is on.
        if (requestTags != null) {
            synchronized (requestTags) {
                for (int curTag : requestTags) {
                    RequestManager.cancel(curTag);
                    if (KTLog.isLogOn()) {
                        KTLog.v(getClass().getSimpleName(), "KTNet-CancelFromController(tag="
                                + curTag
                                + ",thread=" + Thread.currentThread().getName() + ")");
                    }
                }
            }
        }
        // The base destroy runs last, after the listeners, adapters and requests have been
        // handled.
        super.onDestroy(context);
    }

    /**
     * 添加屏蔽标签
     * 
     * @param tag
     *            标签
     */
    protected synchronized void addBlockedTag(String tag) {
        // Null or empty tags and repeats are ignored. A notification whose name is listed here is
        // delivered at once by update, even while the page is inactive.
        if (!TextUtils.isEmpty(tag)) {
            if (blockedTags == null) {
                blockedTags = new ArrayList<String>();
            }
            if (!blockedTags.contains(tag)) {
                blockedTags.add(tag);
            }
        }
    }

    @Override
    public void onRefreshed() {
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 开始加载模式
     */
    public void startLoading() {
        // A plain load, with no cover and no list footer.
        boolean transparent = false;
        boolean metaBehavior = false;
        scheduleLoading(transparent, metaBehavior);
    }

    /**
     * 停止加载
     */
    public void stopLoading() {
        // Only a load that was shown sends 1002, and the message is sent without delay.
        if (loadingShown) {
            loadingShown = false;
            getHandler().sendEmptyMessage(1002);
        }
    }

    /**
     * 开始异步加载
     */
    public void startAsyncLoad() {
        // Marks loading without posting 1001, so the panel's cover is shown instead of the page
        // indicator, and message 1002 from stopLoading hides it. Cancelling from the panel cancels
        // the newest recorded request.
        loadingShown = true;
        PanelManager.showLoading(new LoadingCallback() {

            @Override
            public void onCancel() {
                cancelLastRequest();
            }
        });
    }

    protected Handler getHandler() {
        if (handler == null) {
            // Bound to the main looper, so handleMessage changes views on the UI thread whichever
            // thread calls scheduleLoading or stopLoading.
            handler = new Handler(Looper.getMainLooper(), this);
        }
        return handler;
    }

    @Override
    public void update(Observable observable, Object data) {
        Notification notification = null;
        // Data that is not a Notification, and anything that arrives after destroy, is ignored.
        if (!isDestroyed() && data != null) {
            if (data instanceof Notification) {
                notification = (Notification) data;
                // An inactive page queues the notification unless its name is in blockedTags, and
                // an active page handles it at once. For example, an inactive page with
                // blockedTags ["a"] handles "a" now and queues "b".
                boolean quickPending = isInactive();
                if (quickPending && blockedTags != null) {
                    synchronized (blockedTags) {
                        quickPending = blockedTags.contains(notification.name) ? false : true;
                    }
                }
                if (quickPending) {
                    KTLog.v(getClass().getSimpleName(), "LifeCycle.pendingNotification:" + notification);
                    if (pendingNotifications == null) {
                        pendingNotifications = new Vector<Notification>();
                    }
                    pendingNotifications.add(notification);
                } else {
                    KTLog.v(getClass().getSimpleName(), "LifeCycle.handleNotification:" + notification);
                    onNotification(notification);
                    // After an immediate delivery, onNotificationsFlushed runs only if nothing is
                    // still queued.
                    if (pendingNotifications == null || pendingNotifications.isEmpty()) {
                        onNotificationsFlushed();
                    }
                }
            }
        }
    }

    /**
     * Runs from onResume; it replays the queued notifications in arrival order, then calls
     * onNotificationsFlushed even if the page was destroyed during the replay.
     */
    private synchronized void flushPendingNotifications() {
        if (pendingNotifications != null) {
            // A copy: handling one may close this page, which drops the queue.
            for (Notification notification : new ArrayList<Notification>(pendingNotifications)) {
                if (isDestroyed()) {
                    break;
                }
                onNotification(notification);
            }
            // After destroy the queue is already null, so the clear is skipped.
            if (!isDestroyed()) {
                pendingNotifications.clear();
            }
            onNotificationsFlushed();
        }
    }

    /**
     * 当通知刷新完成时响应
     */
    protected void onNotificationsFlushed() {

    }

    /**
     * 取消上一个请求
     */
    protected void cancelLastRequest() {
        // Cancels and removes the newest tag, so onDestroy will not cancel it again: tags [7, 12]
        // cancel 12 and leave [7]. With no tags, nothing happens.
        if (requestTags != null && requestTags.size() > 0) {
            int curTag = requestTags.remove(requestTags.size() - 1);
            RequestManager.cancel(curTag);
            if (KTLog.isLogOn()) {
                KTLog.v(getClass().getSimpleName(), "KTNet-CancelFromController(tag=" + curTag
                        + ",thread=" + Thread.currentThread().getName() + ")");
            }
        }
    }

    protected PullRefreshView getRefreshView() {
        // Null when the layout has no pull-to-refresh view; callers in this class check for that.
        return (PullRefreshView) getContentView().findViewById(Res.IdRes.KT_PULL_TO_REFRESH_VIEW);
    }

    /**
     * 显示头部中的指示视图
     */
    private void showHeaderIndicator() {
        // Searches within the header returned by getRootView, and does nothing when that header is
        // null.
        View contentViewRoot = getRootView();
        if (contentViewRoot != null) {
            View loadingView = contentViewRoot.findViewById(Res.IdRes.KT_HEADER_INDICATOR);
            if (loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        }
    }

    public View getRootView() {
        // Returns the view with id 1000, which createRootView gives to the header, not the whole
        // tree; returns null once destroyed or when there is no content view.
        return isDestroyed() ? null : (getContentView() != null ? getContentView().findViewById(1000) : null);
    }

    protected void replaceHeader() {
        View contentRootView = getContentView();
        // Only an existing header is replaced.
        View header = contentRootView.findViewById(1000);

        if (header != null) {
            ViewGroup rootView = (ViewGroup) getContentView();
            // When the content view is a FrameLayout wrapper, its first child is taken as the
            // header's parent.
            if (rootView instanceof FrameLayout) {
                rootView = (ViewGroup) rootView.getChildAt(0);
            }
            rootView.removeView(header);
            header = createHeaderView(getHostContext());
            if (header != null) {
                header.setId(1000);
                // Index 0 keeps the new header above the content; if createHeaderView returns
                // null, the page is left without a header.
                rootView.addView(header, 0);
            }
        }
    }

    protected Context getHostContext() {
        return context;
    }

    public void hideLoading() {
        // Only hides the soft keyboard for the content view; the loading indicator is cleared
        // through stopLoading.
        KeyboardUtil.hideKeyboard(getContentView());
    }

    protected void showEmptyState() {
        // Reveals the content so that an empty layout shows, and makes the header indicator
        // visible, as showContent does.
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
        showHeaderIndicator();
    }

    public int[] getAdapterIds() {
        // Ids of adapter views whose adapters onDestroy releases; null means none.
        return null;
    }

    public void hideKeyboard(View view) {
        KeyboardUtil.hideKeyboard(view);
    }

    protected Hashtable<String, Object> getExtraHeaders() {
        // A non-null table, together with Flags.isMoreGameEnable, turns on the outer FrameLayout
        // wrapper and the more-game button.
        return null;
    }

    protected void addMoreGameButton(View rootView) {
        if (Flags.isMoreGameEnable && getExtraHeaders() != null) {
            ViewGroup container = (ViewGroup) rootView;

            Activity a = (Activity) getHostContext();

            // Inflated with the container to get its layout params, but attached only by the
            // explicit addView below.
            View moreBtn = a.getLayoutInflater().inflate(Res.LayoutRes.KT_VIEW_GRID_MORE_GAME_BTN,
                    container, false);
            // Id 3000 lets onDestroy find the button and remove its click listener.
            moreBtn.setId(3000);
            container.addView(moreBtn);
            moreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click records an analytics event, then opens a FavoriteTopicsController
                    // through the same-class check in canNavigate.
                    Context context = getHostContext();
                    Analytics.recordEvent(context, "elmetia_community_more_game_click", null);
                    openPageWithContext(context, new FavoriteTopicsController(context, null));
                }
            });
            moreBtn.setOnTouchListener(new TouchListener());
        }
    }

    /**
     * 填充边界结构
     * 
     * @param params
     *            弹出参数
     */
    protected void fillBounds(PopupMenuUtil.PopupMenuParams params) {
        // An anchorRect given by the caller is kept; otherwise it defaults to the content view's
        // visible rectangle in global coordinates, and it stays null if there is no content view.
        if (params.anchorRect == null) {
            View rootView = getContentView();
            if (rootView != null) {
                params.anchorRect = new Rect();
                rootView.getGlobalVisibleRect(params.anchorRect);
            }
        }
    }

    /**
     * 显示一个弹出菜单
     * 
     * @param params
     *            弹出参数
     */
    public void showPopupMenu(PopupMenuUtil.PopupMenuParams params) {
        fillBounds(params);
        // Bounds are filled before the menu is shown; the host context must be an Activity.
        PopupMenuUtil.showPopupMenu((Activity) getHostContext(), params);
    }

    /**
     * 解除页面
     * 
     * @param page
     *            页面
     */
    public void dismissPage(BasePage page) {
        if (page != null) {
            // A null page is ignored; otherwise the navigator closes the page with the host
            // context.
            getNavigator().close(getHostContext(), page);
        }
    }
}
