/*
 * Shows the topics favorited under a topicId as a paged list with a footer line, loading 8 items
 * per request through AccountApi. The ListPage base supplies the page index, loading and refresh
 * views, and calls loadPageData, which routes to loadFavorites; the callback turns each record
 * into a SummaryItem and either replaces the adapter for the first page or appends to it. Removals
 * arrive as "kt.unfavoritedtopic" notifications, which drop the topic from the adapter, and the
 * row popup menu triggers that unfavorite through TopicActions.
 */
package com.elmetia.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.community.LikeListResponse;
import com.elmetia.community.LikeRecord;
import com.elmetia.community.Topic;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.core.panel.ListPage;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PopupMenuUtil;
import com.elmetia.feed.SummaryItem;
import com.elmetia.res.Res;
import com.elmetia.topic.TopicActions;
import com.elmetia.topic.TopicReplyPage;
import com.elmetia.widget.menu.ActionMenu;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoriteTopicPage extends ListPage implements FeedPage {
    private ArrayList<BaseListItem> items;
    private String topicId;
    private TextView footerText;

    public FavoriteTopicPage(Context context, Intent intent, String topicId) {
        super(context, intent);
        this.topicId = topicId;
        // Subscribes at construction so topics unfavorited from the row menu are removed from the
        // list in onNotification.
        NotificationCenter.addObserver(this, "kt.unfavoritedtopic");
    }

    /**
     * Each LikeRecord is cast to Topic, so the response must hold Topic instances; a null list
     * gives an empty result.
     */
    private ArrayList<BaseListItem> convertTopics(ArrayList<LikeRecord> topics) {
        int size = topics == null ? 0 : topics.size();
        ArrayList<BaseListItem> items = new ArrayList();
        for (int i = 0; i < size; i++) {
            items.add(new SummaryItem(this, (Topic) topics.get(i)));
        }
        return items;
    }

    /**
     * count is the page index; when hasNoItems reports the first page, a new adapter replaces the
     * list contents, otherwise the new items are appended to the adapter already on the list.
     */
    private void showTopics(ArrayList<BaseListItem> tmp, int count) {
        ListView mListView = (ListView) getContentView().findViewById(Res.IdRes.topicList);
        if (hasNoItems(count)) {
            this.items = tmp;
            mListView.setAdapter(new ItemAdapter(getHostContext(), mListView, this.items));
        } else {
            ItemAdapter adapter = ItemAdapter.from(mListView);
            adapter.appendItems(tmp);
            adapter.refresh();
        }
    }

    private void loadFavorites() {
        final Context context = getHostContext();
        // The page index is captured now and scaled to an item offset, so page index 2 requests
        // items 16 to 23.
        final int offset = getPageIndex();
        // Pages of 8 items each
        int requestId = AccountApi.getFavoriteTopics(this.topicId, offset * 8, 8, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                // Responses arriving after the page is destroyed are ignored entirely.
                if (!isDestroyed()) {
                    LikeListResponse response = null;
                    FavoriteTopicPage.this.stopLoading();
                    FavoriteTopicPage.this.getRefreshView().finishRefresh();
                    if (success) {
                        response = (LikeListResponse) result;
                        ArrayList<LikeRecord> topics = response.getItems();
                        FavoriteTopicPage.this.showTopics(FavoriteTopicPage.this.convertTopics(topics), offset);
                        // The footer reflects only the page just loaded: a page with no topics
                        // sets the empty-list text even if earlier pages had items.
                        if (topics.size() > 0) {
                            FavoriteTopicPage.this.footerText.setText(context.getString(Res.ResString.favoriteTopicsFooter));
                        } else {
                            FavoriteTopicPage.this.footerText.setText(context.getString(Res.ResString.noFavoriteTopics));
                        }
                        if (FavoriteTopicPage.this.hasNoItems(offset)) {
                        }
                        FavoriteTopicPage.this.showContent();
                    } else {
                        PageUtils.showErrorToast(error);
                        FavoriteTopicPage.this.showEmptyState();
                    }
                    // Always reports back to the paging base, with a null response and a failure
                    // flag when the request failed, and 8 as the page size.
                    FavoriteTopicPage.this.onDataLoaded(response, !success, 8);
                }
            }
        });
        addRequestTag(requestId);
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
        params.showCloseButton = true;
        params.titleText = AppContext.getContext().getString(Res.ResString.favoriteTopicsTitle);
        return DialogViewFactory.buildDialogView(context, this, params);
    }

    @Override
    protected void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        ListView listView = (ListView) contentView.findViewById(Res.IdRes.topicList);
        // The footer is added before the first setAdapter call, as ListView requires on older
        // Android releases.
        View footer = ((Activity) getHostContext()).getLayoutInflater().inflate(Res.LayoutRes.listFooter, null);
        this.footerText = (TextView) footer.findViewById(Res.IdRes.footerText);
        listView.addFooterView(footer);
        // An empty adapter lets ItemAdapter.from work before the first page arrives.
        listView.setAdapter(new ItemAdapter(getHostContext(), listView, null));
        bindAdapterView(listView);
        // Requests the first page, then shows the loading state that the callback stops.
        loadPageData();
        startLoading();
    }

    @Override
    public void onNotification(Notification notification) {
        super.onNotification(notification);
        // The notification object is the Topic to remove, and the adapter is refreshed so the row
        // disappears at once.
        if (notification.matchesName("kt.unfavoritedtopic")) {
            Topic topic = (Topic) notification.obj;
            ItemAdapter adapter = ItemAdapter.from((ListView) getContentView().findViewById(Res.IdRes.topicList));
            adapter.removeItem(topic);
            adapter.refresh();
        }
    }

    @Override
    public void onItemAction(final BaseListItem item, int action, final Object data) {
        switch (action) {
            // Action 0 opens the user info for data, 1 opens the reply page for a Topic, 3 shows
            // the row menu; other codes do nothing.
            case 0:
                PageUtils.showUserInfo(this, data);
                return;
            case 1:
                Topic topic = (Topic) data;
                if (topic != null) {
                    HashMap<String, Object> params = new HashMap();
                    params.put("model", topic);
                    // The topic is passed to the reply page under the "model" key.
                    openPage(getHostContext(), new TopicReplyPage(AppContext.getContext(), null, params));
                    return;
                }
                return;
            case 3:
                PopupMenuUtil.PopupMenuParams params2 = new PopupMenuUtil.PopupMenuParams();
                params2.menuRes = Res.MenuRes.favoriteTopicMenu;
                // Any item of the menu unfavorites the row's topic; the page is passed along, and
                // the list updates through the notification.
                params2.listener = new ActionMenu.MenuActionListener() {
                    @Override
                    public void onMenuItemClick(ActionMenu actionMenu, MenuItem aItem) {
                        TopicActions.unfavoriteTopic(getHostContext(), (Topic) data, FavoriteTopicPage.this);
                    }

                    @Override
                    public void onDismiss(ActionMenu actionMenu) {
                    }
                };
                ListView listView = (ListView) getContentView().findViewById(Res.IdRes.topicList);
                // Fills the popup params through the base class before the menu is shown anchored
                // to the row.
                fillBounds(params2);
                PopupMenuUtil.showPopupMenuForList((Activity) getHostContext(), listView, item, params2);
                return;
            default:
                return;
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public int[] getClickableIds() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return Res.LayoutRes.favoriteTopicPage;
    }

    @Override
    public void onDestroy(Context context) {
        this.items = null;

        super.onDestroy(context);
    }

    @Override
    public int[] getAdapterIds() {
        return new int[]{Res.IdRes.topicList};
    }

    @Override
    protected void loadPageData() {
        loadFavorites();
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
        // A pull-to-refresh reloads the page data through the paging base.
        super.onRefreshed();
        reloadPage();
    }
}
