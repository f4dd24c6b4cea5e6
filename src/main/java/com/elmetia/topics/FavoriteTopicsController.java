/*
 * A list page of store content fetched by MessageApi.getStoreContent, where each record is shown
 * as a PromotionFeedCell built from a GameModel and its index. onViewCreated binds the list,
 * starts the loading overlay and calls loadPageData. The callback does nothing once the page is
 * destroyed; otherwise it stops loading, ends any refresh and either replaces or extends the
 * topics list depending on hasNoItems(offset). Pull-to-refresh goes through reloadPage.
 */
package com.elmetia.topics;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.message.MessageApi;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.ListPage;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.feed.PromotionFeedCell;
import com.elmetia.community.GameModel;
import com.elmetia.community.LikeListResponse;
import com.elmetia.community.LikeRecord;
import com.elmetia.res.Res.IdRes;
import com.elmetia.res.Res.LayoutRes;
import com.elmetia.res.Res.ResString;

import java.util.ArrayList;

public class FavoriteTopicsController extends ListPage {
    /**
     * Set to the item list given to the adapter when a new list is shown. Later pages are added to
     * this same list, and then adapter.refresh is called.
     */
    private ArrayList<BaseListItem> topics;

    public FavoriteTopicsController(Context activity, Intent intent) {
        super(activity, intent);

    }

    private ArrayList<BaseListItem> buildItems(ArrayList<LikeRecord> likes) {
        int size = likes == null ? 0 : likes.size();
        ArrayList<BaseListItem> items = new ArrayList<BaseListItem>();
        for (int i = 0; i < size; i++) {
            // The index is the position within this response, so it restarts at 0 for every page.
            items.add(new PromotionFeedCell((GameModel) likes.get(i), i));
        }
        return items;
    }

    private void showTopics(ArrayList<BaseListItem> items, int offset) {
        ListView listView = (ListView) getContentView().findViewById(IdRes.listView);
        if (hasNoItems(offset)) {
            topics = items;
            // A new adapter is built around topics, replacing any previous one.
            listView.setAdapter(new ItemAdapter(getHostContext(), listView, topics));
        } else {
            ItemAdapter adapter = ItemAdapter.from(listView);
            // Null items count as none: nothing is appended, but the adapter is still refreshed.
            int size = items == null ? 0 : items.size();
            for (int i = 0; i < size; i++) {
                BaseListItem item = items.get(i);
                // Each appended item is linked to the existing adapter before it joins topics.
                item.setAdapter(adapter);
                topics.add(item);
            }
            adapter.refresh();
        }
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
        params.showCloseButton = true;
        params.titleText = context.getString(ResString.favoriteTopicsTitle);
        return DialogViewFactory.buildDialogView(context, this, params);
    }

    @Override
    protected int getLayoutId() {
        return LayoutRes.favoriteTopics;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        ListView listView = (ListView) view.findViewById(IdRes.listView);
        bindAdapterView(listView);

        // The loading overlay is started here because loadPageData itself does not start it.
        startLoading();
        loadPageData();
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
    public void onDestroy(Context context) {
        topics = null;
        super.onDestroy(context);
    }

    @Override
    public void onBackPressed(Context context) {
        // Back is handled by calling onResume instead of closing the page.
        onResume(context);
    }

    @Override
    protected void loadPageData() {
        addRequestTag(MessageApi.getStoreContent(new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request,
                    boolean success, Object object, Object callbackParams) {
                // Replies that arrive after destroy are dropped, because the views and topics may
                // already be gone.
                if (!isDestroyed()) {
                    // The offset is read when the reply arrives, not when the request was sent.
                    final int itemOffset = getPageIndex();
                    stopLoading();
                    // The refresh indicator is finished on both success and failure.
                    getRefreshView().finishRefresh();
                    LikeListResponse rs = null;
                    if (success) {
                        rs = (LikeListResponse) object;
                        // A successful but null response adds no rows, yet showContent is still
                        // called.
                        if (rs != null) {
                            ArrayList<LikeRecord> records = rs.getItems();
                            ArrayList<BaseListItem> items = buildItems(records);
                            showTopics(items, itemOffset);
                        }
                        showContent();
                    } else {
                        PageUtils.showErrorToast(callbackParams);
                        showEmptyState();
                    }
                    // The 15 given to onDataLoaded is not sent with the request, which passes no
                    // offset or count.
                    onDataLoaded(rs, !success, 15);
                }
            }
        }));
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
        reloadPage();
    }

}
