/*
 * Lists the users returned by FriendApi.getUserList for one FriendModel, each shown as a
 * FriendFeedCell whose tap opens that user's info. The model comes from the "model" entry of the
 * extras map and the "is_myprofile" intent extra picks the title. ListPage calls loadPageData,
 * which routes to loadItems; the callback either installs a new adapter for the first page or
 * appends to the existing one, and toggles the empty view from the response total. Destroying the
 * page raises UserProfilePage.needsRefresh.
 */
package com.elmetia.profile;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.community.FriendModel;
import com.elmetia.community.LikeListResponse;
import com.elmetia.community.LikeRecord;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.core.panel.ListPage;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.feed.FriendFeedCell;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.res.Res;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileListPage extends ListPage implements FeedPage {
    private boolean isMyProfile;
    private ListView listView;
    private ArrayList<BaseListItem> items;
    private FriendModel userModel;

    public ProfileListPage(Context context, Intent intent, HashMap<String, Object> extra) {
        super(context, intent);
        // extra must contain a FriendModel under "model", since loadItems reads its id.
        userModel = (FriendModel) extra.get("model");
        isMyProfile = intent.getBooleanExtra("is_myprofile", false);
    }

    /**
     * Each LikeRecord is cast to FriendModel, so the response must hold FriendModel instances; a
     * null list gives an empty result.
     */
    private ArrayList<BaseListItem> convertItems(ArrayList<LikeRecord> items) {
        int size = items == null ? 0 : items.size();
        ArrayList<BaseListItem> feedItems = new ArrayList();
        for (int i = 0; i < size; i++) {
            feedItems.add(new FriendFeedCell(this, (FriendModel) items.get(i)));
        }
        return feedItems;
    }

    /**
     * count is the page index; later pages append to the adapter installed by the first page,
     * which must already be on the list.
     */
    private void showItems(ArrayList<BaseListItem> tmp, int count) {
        if (hasNoItems(count)) {
            this.items = tmp;
            listView.setAdapter(new ItemAdapter(getHostContext(), listView, this.items));
        } else {
            ItemAdapter adapter = (ItemAdapter) listView.getAdapter();
            adapter.appendItems(tmp);
            adapter.refresh();
        }
        // The list is rebound to the paging base after every update.
        bindAdapterView(listView);
    }

    private void loadItems() {
        final int offset = getPageIndex();
        // The request carries only the user id; the page index is captured solely to decide
        // between replacing and appending.
        int requestId = FriendApi.getUserList(userModel.getId(), new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                stopLoading();
                getRefreshView().finishRefresh();
                if (success) {
                    LikeListResponse dataResponse = (LikeListResponse) result;
                    ArrayList<LikeRecord> records = dataResponse.getItems();
                    showItems(convertItems(records), offset);
                    // The empty view is updated only on the first page: shown when the server
                    // total is 0 or less, hidden otherwise.
                    if (hasNoItems(offset)) {
                        if (dataResponse.getTotal() <= 0) {
                            getContentView().findViewById(Res.IdRes.emptyView).setVisibility(0);
                        } else {
                            getContentView().findViewById(Res.IdRes.emptyView).setVisibility(8);
                        }
                    }
                    showContent();
                    return;
                }
                PageUtils.showErrorToast(error);
                showEmptyState();
            }
        });
        addRequestTag(requestId);
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
        params.showCloseButton = true;
        if (isMyProfile) {
            params.titleText = context.getString(Res.ResString.myUserListTitle);
        } else {
            params.titleText = context.getString(Res.ResString.userListTitle);
        }
        return DialogViewFactory.buildDialogView(context, this, params);
    }

    @Override
    protected void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        listView = (ListView) contentView.findViewById(Res.IdRes.userList);
        startLoading();
        loadPageData();
    }

    @Override
    public void onItemAction(BaseListItem item, int action, Object data) {
        switch (action) {
            case 1:
                // Only action 1 is handled; other action codes are ignored.
                PageUtils.showUserInfo(this, data);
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
        return Res.LayoutRes.userListPage;
    }

    @Override
    public void onDestroy(Context context) {
        userModel = null;
        // Sets a static flag read by UserProfilePage, so leaving this list marks the profile for
        // refresh.
        UserProfilePage.needsRefresh = true;
        this.items = null;

        super.onDestroy(context);
    }

    @Override
    public int[] getAdapterIds() {
        return new int[]{Res.IdRes.userList};
    }

    @Override
    protected void loadPageData() {
        loadItems();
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
        // A pull-to-refresh only ends the refresh animation; no data is reloaded.
        getRefreshView().finishRefresh();
    }
}
