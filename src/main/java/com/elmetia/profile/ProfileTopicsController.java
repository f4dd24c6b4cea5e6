/*
 * Shows one user's posts as a paged list inside a dialog-style page. The constructor reads the
 * user model from params and the own-profile flag from the intent, and subscribes to
 * "kt.deletedtopic" so a deletion reloads the page. onViewCreated, loadPageData and onRefreshed
 * all lead into loadTopics. Its callback builds PostListItem rows and either replaces the adapter
 * or appends to it, depending on hasNoItems(offset). On the user's own profile, the callback also
 * stores the server time under a per-user preference key, and buildItems reads that key back on
 * the next load. The pendingRefresh flag is shared between onRefreshed and the callback.
 */
package com.elmetia.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.notify.Notification;
import com.lanvotec.util.PreferenceUtil;
import com.elmetia.core.AppContext;
import com.elmetia.core.BadgeManager;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.core.panel.ListPage;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.feed.PostListItem;
import com.elmetia.login.LoginManager;
import com.elmetia.community.FriendModel;
import com.elmetia.community.LikeListResponse;
import com.elmetia.community.LikeRecord;
import com.elmetia.community.PostInfo;
import com.elmetia.res.Res.IdRes;
import com.elmetia.res.Res.LayoutRes;
import com.elmetia.res.Res.ResString;
import com.elmetia.api.topic.TopicApi;
import com.elmetia.topic.TopicReplyPage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用户发的帖子的主界面
 */
public class ProfileTopicsController extends ListPage implements FeedPage {
    ArrayList<BaseListItem> topics;
    private ListView listView;

    private TextView emptyView;
    /**
     * Set by onRefreshed. While it is true, loadTopics skips startLoading and the callback clears
     * the flag instead of calling stopLoading, so a pull-to-refresh never pairs with the loading
     * overlay calls.
     */
    private boolean pendingRefresh;

    /**
     * Taken from the "model" entry of params. Its userId selects whose topics are requested and
     * forms part of the saved-time key, so the entry must be present before loadTopics runs.
     */
    private FriendModel model;
    
    /**
     * Read from the "is_myprofile" intent extra and false when the extra is absent. It switches
     * the empty text, the saved timestamp, the per-item time passed to PostListItem and the badge
     * handling in onDestroy.
     */
    private boolean isMyProfile;

    public ProfileTopicsController(Context activity, Intent intent,
            HashMap<String, Object> params) {
        super(activity, intent);
        model = (FriendModel) params.get("model");
        isMyProfile = intent.getBooleanExtra("is_myprofile", false);
        // Pairs with onNotification, which reloads the page when a topic is deleted.
        NotificationCenter.addObserver(this, "kt.deletedtopic");
    }

    @Override
    protected void onViewCreated(Context activity, View view) {
        super.onViewCreated(activity, view);
        // findListView must run first, because setupAdapter, bindAdapterView and the footer setup
        // all dereference listView.
        findListView();
        initExtras();
        setupListView();
    }

    private void initExtras() {

    }

    // Setup the list view
    private void setupListView() {
        setupAdapter();
        bindAdapterView(listView);
        // Setup the empty view
        View footerView = ((Activity) getHostContext()).getLayoutInflater().inflate(LayoutRes.listFooter, null);
        emptyView = (TextView) footerView.findViewById(IdRes.footerText);
        emptyView.setText(ResString.listFooter);
        listView.addFooterView(footerView);
        // Navigate to first page and load the topics
        resetPaging();
        loadTopics();

    }

    private void setupAdapter() {
        listView.setAdapter(new ItemAdapter(getHostContext(), listView, null));
    }

    // Call api and read user topics
    private void loadTopics() {
        // Offset and time are captured as finals before the request, so the callback places its
        // rows using the values this request was sent with, even if paging moves on meanwhile.
        final int itemOffset = getPageIndex();
        final long totalSize = getPageTime();
        if (!pendingRefresh) {
            startLoading();
        }
        KTNetRequestListener listener = new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request,
                    boolean success, Object object, Object callbackParams) {
                // Update status
                if (pendingRefresh) {
                    pendingRefresh = false;
                } else {
                    stopLoading();
                }
                // Update UI
                LikeListResponse rs = null;
                if (success) {
                    rs = (LikeListResponse) object;
                    ArrayList<LikeRecord> records = rs.getItems();
                    ArrayList<BaseListItem> recordList = buildItems(records);
                    // The offset passed here decides between replacing the whole adapter and
                    // appending to it.
                    showTopics(recordList, itemOffset);
                    // 表示查看的是自己的帖子表示的是有读取自己的时间戳
                    if (isMyProfile) { 
	                    SharedPreferences.Editor editor = PreferenceUtil.getEditor(getHostContext());
	                    editor.putLong("kt_query_user_topics" + model.userId,
	                            rs.getTime());
	                    PreferenceUtil.commit(editor);
                    }
                    if (hasNoItems(itemOffset)) {
                    }
                    showContent();
                } else {
                    PageUtils.showErrorToast(callbackParams);
                    showEmptyState();
                }
                // rs stays null on failure, and the 10 matches the page size requested below.
                ProfileTopicsController.this.onDataLoaded(rs, !success,
                        10);
                getRefreshView().finishRefresh();
            }
        };
        // Requests 10 records starting at itemOffset, with totalSize as the time argument; the
        // returned request id is registered through addRequestTag.
        addRequestTag(TopicApi.getUserTopicFollowsDefault(model.userId, itemOffset, 10, totalSize, listener));
    }

    private ArrayList<BaseListItem> buildItems(ArrayList<LikeRecord> topics) {
        // A null record list is treated as empty and yields an empty item list.
        int size = topics == null ? 0 : topics.size();
        ArrayList<BaseListItem> items = new ArrayList<BaseListItem>();
        // Stays 0 on another user's profile, and also when no time has been stored yet, because 0
        // is the getLong default.
        long lastQueryTopicTime = 0;
        if(isMyProfile) {
        	SharedPreferences pre = PreferenceUtil.getPreferences(getHostContext());
            lastQueryTopicTime = pre.getLong("kt_query_user_topics" + LoginManager.getLoginUser().userId, 0);
        }
        for (int i = 0; i < size; i++) {
            // Every record must be a PostInfo, otherwise this cast throws ClassCastException.
            items.add(new PostListItem((PostInfo) topics.get(i), this,
                    lastQueryTopicTime, isMyProfile));
        }
        return items;
    }

    private void showTopics(ArrayList<BaseListItem> items, int offset) {
        if (hasNoItems(offset)) {
        	int emptyTipResId = isMyProfile ? ResString.myTopicsEmpty : ResString.userTopicsEmpty;
            // On an empty first page, the footer text becomes the empty tip and any existing
            // adapter is cleared and refreshed before the new empty adapter is set.
            if (items == null || items.size() == 0) {
                // Update the empty tips
                emptyView.setText(emptyTipResId);
                ItemAdapter adapter = ItemAdapter.from(listView);
                if (adapter != null) {
                    adapter.clear();
                    adapter.refresh();
                }
            } else {
                // This local shadows the field: it hides the layout's emptyTip view, not the
                // footer text held in the emptyView field.
                TextView emptyView = (TextView) getContentView().findViewById(IdRes.emptyTip);
                emptyView.setVisibility(View.GONE);
            }
            // Whether or not the list is empty, a fresh adapter replaces the previous one on this
            // branch.
            listView.setAdapter(new ItemAdapter(getHostContext(), listView, items));
        } else {
            // The append path assumes an adapter was already set by an earlier page.
            ItemAdapter adapter = ItemAdapter.from(listView);
            adapter.appendItems(items);
            adapter.refresh();
        }
    }

    private void findListView() {
    	listView = (ListView) getContentView().findViewById(IdRes.listView);
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
        params.showCloseButton = true;
        params.titleText = AppContext.getContext().getString(ResString.userTopicsTitle);
        return DialogViewFactory.buildDialogView(AppContext.getContext(), this, params);
    }

    @Override
    protected int getLayoutId() {
        return LayoutRes.profileTopics;
    }

    @Override
    public int[] getClickableIds() {
        return null;
    }

    @Override
    public int[] getAdapterIds() {
        return new int[] { IdRes.listView };
    }

    @Override
    protected void onNotification(Notification notification) {
        if (notification.matchesName("kt.deletedtopic")) {
            reloadPage();
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemAction(BaseListItem item, int action, Object data) {
        switch (action) {
        case 1: {
            // For action 1, data is passed unchanged under the "model" key to TopicReplyPage, and
            // that page is opened.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("model", data);
            TopicReplyPage topicDetailPage = new TopicReplyPage(AppContext.getContext(),
                    new Intent(), params);
            openPage(AppContext.getContext(), topicDetailPage);
        }
            break;
        // Action 2 treats data as an image URL and shows it in the image viewer.
        case 2:
            PageUtils.showImageViewer(null, null, (String) data, this);
            break;
        default:
            break;
        }
    }

    @Override
    public void onDestroy(Context context) {
        listView = null;
        model = null;
        // On the user's own profile, closing this page turns badge 8 off and sets
        // UserProfilePage.needsRefresh to true.
        topics = null;
        // 用户点击自己的帖子列表时，将红点消掉
        if (isMyProfile) {
		    BadgeManager.setBadge(8, false);
		    UserProfilePage.needsRefresh = true;
        }
        super.onDestroy(context);
    }
    
    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

    @Override
    protected void loadPageData() {
        loadTopics();
    }

    @Override
    protected boolean showLoadMoreFooter() {
        return true;
    }
    
    @Override
    protected boolean hideLoadMoreFooter() {
        return true;
    }

    @Override
    public void onRefreshed() {
        super.onRefreshed();
        // The flag must be set before loadTopics reads it, and resetPaging makes the refresh start
        // again from a fresh list.
        pendingRefresh = true;
        resetPaging();
        loadTopics();
    }
}
