/*
 * Shows a paged list of community topics, 30 per page. Its header has buttons that open the friend
 * requests page and a share menu for inviting friends. onViewCreated binds the list and empty
 * views, sets up the list and its footer, starts loading and calls loadPageData, which fetches
 * topics at page index times 30 through FriendApi. On the first page the resulting TopicFeedCell
 * rows go into a new adapter; on later pages they are added to the shared topics list. Row actions
 * open a topic's reply page, a friend's profile or the image viewer.
 */
package com.elmetia.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.elmetia.analytics.Analytics;
import com.elmetia.community.FriendModel;
import com.elmetia.community.LikeRecord;
import com.elmetia.community.Topic;
import com.elmetia.community.TopicModel;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.DialogViewFactory.DialogParams;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.core.panel.ListPage;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.core.panel.PopupMenuUtil;
import com.elmetia.feed.TopicFeedCell;
import com.elmetia.community.LikeListResponse;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.open.KTError;
import com.elmetia.profile.UserProfilePage;
import com.elmetia.res.Res;
import com.elmetia.share.ShareHelper;
import com.elmetia.share.ShareParams2;
import com.elmetia.tools.Toaster;
import com.elmetia.topic.TopicReplyPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

public class TopicListFragment extends ListPage implements FeedPage {
    /**
     * Serves as both the request limit and the factor that turns the page index into an offset;
     * for example, page 2 starts at 60.
     */
    private final int pageSize = 30;
    /**
     * Holds the first page's items, which are handed to the new ItemAdapter. Later pages are added
     * to this same list before adapter.refresh() runs.
     */
    private ArrayList<BaseListItem> topics;
    Activity activity;
    View footerView4;
    TextView footerText;
    /**
     * When false, onRefreshed reloads the page rather than just finishing the refresh.
     * appendTopics sets it to false on every response.
     */
    private boolean loaded;
    private TextView emptyView;
    private ListView topicListView;

    public TopicListFragment(Context context,
            Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        // The host context must be an Activity; its inflater builds footerView4 here, before any
        // page view exists.
        activity = (Activity) getHostContext();
        footerView4 = activity.getLayoutInflater().inflate(
                Res.LayoutRes.listFooter, null);
        footerText = (TextView) footerView4
                .findViewById(Res.IdRes.footerText);
        // The observer registration is paired with update, which checks for this notification
        // name.
        NotificationCenter.addObserver(this, "kt.loginstatus.changed");
        setNavigator(PanelManager.getTabWidget());
       
    }

   
    private  ArrayList<BaseListItem> toTopicItems(
            ArrayList<LikeRecord> records) {

        int count = records == null ? 0 : records.size();
        // Any record hides the empty view, while an empty page sets the footer text to the
        // no-topics message. emptyView must already be bound, which onViewCreated ensures before
        // the first load.
        if (count > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            footerText.setText(Res.ResString.noTopics);
        }
        ArrayList<BaseListItem> items = new ArrayList<BaseListItem>();
        for (int i = 0; i < count; i++) {
            // Each record must be a TopicModel, or the cast throws.
            TopicModel topic = (TopicModel) records.get(i);
            items.add(new TopicFeedCell(this,topic));
        }
        
        return items;
    }

    private void appendTopics(ArrayList<BaseListItem> topics, int offset) {
        loaded = false;
        ListView list = topicListView ;
        // A null list skips the whole update, so the items are dropped.
        if (list != null) {
            if (hasNoItems(offset)) {
                this.topics = topics;
                list.setAdapter(new ItemAdapter(getHostContext(), list, this.topics));
            } else {
                ItemAdapter adapter = ItemAdapter.from(list);
                int count = topics == null ? 0 : topics.size();
                for (int i = 0; i < count; i++) {
                    BaseListItem item = topics.get(i);
                    // Each appended item is attached to the existing adapter before it joins the
                    // shared topics list.
                    item.setAdapter(adapter);
                    this.topics.add(item);
                }
                adapter.refresh();
            }
        }
    }

    /**
     * Installs an empty ItemAdapter with a blank View as both header and footer, setting the
     * adapter again after the footer is added. The contentView argument is not read.
     */
    private void setupListView(View contentView) {
        Activity host = (Activity) getHostContext();
        ItemAdapter adapter = new ItemAdapter(host,
                topicListView, null);

        View v = new View(AppContext.getContext());
        View footerView = getFooterView();
        topicListView.addHeaderView(v);
        topicListView.setAdapter(adapter);
        topicListView.removeFooterView(v);
        topicListView.addFooterView(v);
        topicListView.setAdapter(adapter);
    }

    private void loadTopics() {
        final Activity host = (Activity) getHostContext();
        // Here offset is the page index, not an item offset; the request multiplies it by
        // pageSize.
        final int offset = getPageIndex();
        // The load-more event is recorded only for pages after the first, and only while topics
        // are already shown.
        if (offset > 0 && topics != null && !topics.isEmpty()) {
            Analytics.recordEvent(
                    host, "elmetia_community_topic_more", null);
        }

        final int finalOffset = offset;
        addRequestTag(FriendApi.fetchTopics(offset * pageSize, pageSize,
						new KTNetRequestListener() {

				@Override
				public void onNetRequestComplete(
						KTNetRequest sender,
						boolean success,
						Object responseObject,
						Object userData) {
				    // The refresh view and the loading indicator are both finished first, on
				    // success and failure alike.
				    getRefreshView().finishRefresh();
				    stopLoading();
                    LikeListResponse resp = null;
				    if (success) {					
					    resp = (LikeListResponse) responseObject;
					    // A null response on success adds no items but still shows the content.
					    if (resp != null) {
						ArrayList<LikeRecord> records = resp
								.getItems();
						
						ArrayList<BaseListItem> items = toTopicItems(records);
						appendTopics(items, finalOffset);
					    } 
					    showContent();
					} else {
					    KTError err = (KTError) userData;
					    Toaster.show(err.description);
					    showEmptyState();
					}
				    // resp is null on failure. It goes to the base class with the error flag and
				    // pageSize.
				    onDataLoaded(resp, !success, pageSize);
				}
			}));

    }

    @Override
    protected View createHeaderView(Context context) {

        Activity host = (Activity) context;
        DialogParams dialogParams = new DialogParams();

        dialogParams.titleText = context
                .getString(Res.ResString.topicListTitle);
        dialogParams.showCloseButton = true;
        // The friend requests the user has received.
        dialogParams.addButton(Res.DrawableRes.tab_friend, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the friend requests page with an empty Intent.
                openPage(getHostContext(), new FriendRequestsFragment(getHostContext(), new Intent()));
            }
        });
        // The player's friends on a social network who play, to invite them.
        dialogParams.addButton(Res.DrawableRes.iconShare, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ShareParams2 params = new ShareParams2();
                // Marks the share as a friend invite and anchors the share menu to the tapped
                // button.
                params.inviteFriends = true;
                PopupMenuUtil.PopupMenuParams menuParams = new PopupMenuUtil.PopupMenuParams();
                menuParams.anchor = v;
                ShareHelper.showShareMenu(getHostContext(), params, menuParams);
            }
        });

        return DialogViewFactory.buildDialogView(
                context, this, dialogParams);
    }

    @Override
    protected void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        // The list and empty views are bound before setup and before loadPageData, because the
        // request callback uses both.
        topicListView  = (ListView) contentView.findViewById(Res.IdRes.topicList);
        emptyView = (TextView) contentView.findViewById(Res.IdRes.topicEmptyText);
        setupListView(contentView);
        // footerView4 is added and its text is set before the first load. toTopicItems may later
        // replace that text with the no-topics message.
        topicListView.addFooterView(footerView4);
        footerText.setText(Res.ResString.topicsFooter);
        setupListView(topicListView);
        bindAdapterView(topicListView);
        // startLoading is called here because loadTopics never starts the indicator itself; it
        // only stops it in the callback.
        startLoading();
        loadPageData();
       
    }

    /**
     * Action 1 opens the reply page for a non-null Topic. Action 0 opens a friend's profile from a
     * FriendModel. Action 2 opens the image viewer on the image URL given.
     */
    @Override
    public void onItemAction(BaseListItem item, int fromWhere, Object param) {
        switch (fromWhere) {
            case 1:
                Topic topic = (Topic) param;
                if (param != null) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("model", topic);
					openPage(getHostContext(), new TopicReplyPage(AppContext.getContext(), null, map));
					Analytics.recordEvent(AppContext.getContext(),
							"elmetia_community_topic_detail_click", null);
                }
                break;
            case 0:
                FriendModel friend = (FriendModel) param;
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("model", friend);
                openPage(getHostContext(), new UserProfilePage(getHostContext(), null, map));
                break;
            case 2:
                PageUtils.showImageViewer(
                        null, null, (String) param, this);
                break;
            default:
                break;
        }
    }

    @Override
    public int[] getClickableIds() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return Res.LayoutRes.topicListPage;
    }

    @Override
    public void onDestroy(Context context) {
        // The topic list is dropped on destroy, so any later append after that point would find no
        // list to add to.
        topics = null;
        super.onDestroy(context);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public int[] getAdapterIds() {

        return new int[] { Res.IdRes.topicList };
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
    	// These overrides add or remove the base footer view on the list themselves before
    	// returning true.
    	topicListView.addFooterView(getFooterView());
        return true;
    }

    @Override
    protected boolean hideLoadMoreFooter() {
    	topicListView.removeFooterView(getFooterView());
        return true;
    }

    @Override
    public void onRefreshed() {
        super.onRefreshed();
        // A refresh reloads the page while loaded is false; otherwise it only finishes the refresh
        // animation.
        if(!loaded){
            reloadPage();
        }else{
            getRefreshView().finishRefresh();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only Notification data named kt.loginstatus.changed, the name registered in the
        // constructor, reaches the inner branch.
        if(data != null && data instanceof Notification){
            Notification noti = (Notification) data;
            if("kt.loginstatus.changed".equals(noti.name)){

            }
        }
    }
   
}
