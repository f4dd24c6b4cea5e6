/*
 * Shows the friend requests the user has received as a paged list, and lets the user accept one,
 * delete one or ignore all of them. onViewCreated binds the list view and then calls loadPageData,
 * which fetches a page of 200 requests through FriendApi when the token check passes. The callback
 * turns each record into a UserFeedCell and either sets a new adapter or appends to the current
 * one. Accepting or deleting lowers the stored request count by one and removes the row through
 * refreshRequest, which calls onEnter once the list is empty. Each request id goes to
 * addRequestTag, and onDestroy posts a clear notification that says whether any rows were left.
 */
package com.elmetia.friends;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.elmetia.analytics.Analytics;
import com.elmetia.community.ChatRequest;
import com.elmetia.community.LikeListResponse;
import com.elmetia.community.LikeRecord;
import com.elmetia.community.UserModel;
import com.elmetia.core.AppContext;
import com.elmetia.core.BadgeManager;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.HomeController;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.DialogViewFactory.DialogParams;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.core.panel.ListPage;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PopupMenuUtil;
import com.elmetia.core.panel.PopupMenuUtil.PopupMenuParams;
import com.elmetia.feed.UserFeedCell;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.open.KTError;
import com.elmetia.profile.UserProfilePage;
import com.elmetia.res.Res;
import com.elmetia.tools.Toaster;
import com.elmetia.tools.Tools;
import com.elmetia.ui.Dialogs;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.ActionMenu.MenuActionListener;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendRequestsFragment extends ListPage implements FeedPage {
    private ListView friendRequestList;
    /**
     * Passed unchanged to every fetch, and nothing in this class assigns it, so it stays at its
     * default of 0.
     */
    private long cursor;

    public FriendRequestsFragment( Context context,
            Intent intent) {
        super(context, intent);
        // Turns off the badge with id 4 as soon as the page is built, before any request is made.
        BadgeManager.setBadge(4,
                false);
    }

  

    /**
     * Goes through loadPageData rather than calling fetchRequests directly, so the first load also
     * runs the token check.
     */
    private void reload() {

        loadPageData();
    }

    private void fetchRequests() {
        // Pages hold 200 requests, so the offset is the page index times 200.
        final int offset = getPageIndex() * 200;

        // stopLoading is the first step of the callback, so the indicator is cleared on success,
        // on failure and on a destroyed page alike.
        startLoading();
        addRequestTag(FriendApi.fetchFriendRequests(offset,
                        200, cursor, new KTNetRequestListener() {

                            @Override
                            public void onNetRequestComplete(KTNetRequest sender,
                                    boolean success, Object responseObject,
                                    Object userData) {
                                stopLoading();
                                // The page can be destroyed while the request is in flight, and
                                // onDestroy nulls friendRequestList, so the result is dropped here
                                // rather than written to a released list.
                                if (isDestroyed()) {
                                    return;
                                }
                                LikeListResponse lrr = null;
                                if (success) {                                                                       
                                    // The response items are LikeRecord values; toRequestItems
                                    // casts each one to UserModel.
                                    lrr = (LikeListResponse) responseObject;
                        			ArrayList<LikeRecord> users = lrr.getItems();
                                    ArrayList<BaseListItem> nodes = toRequestItems(users);
                                    // offset is the value captured when the request started, so
                                    // showList chooses between replacing and appending for the
                                    // page that was requested, even if the page index has moved
                                    // since.
                                    showList(nodes, offset);
                                    showContent();
                                } else {
                                    // On failure userData carries a KTError; its description is
                                    // shown and the empty state is displayed.
                                    KTError err = (KTError) userData;
                                    Toaster.show(err.description);
                                    showEmptyState();
                                }
                                // Every completion is reported to the base class with the response
                                // (null on failure), an error flag and the same page size of 200
                                // used to build the offset.
                                onDataLoaded(lrr, !success,
                                        200);
                            }
                        }));

    }

    private ArrayList<BaseListItem> toRequestItems(
            ArrayList<LikeRecord> users) {
        // A null list counts as zero records and yields an empty item list instead of an
        // exception.
        int count = users == null ? 0 : users.size();
        ArrayList<BaseListItem> items = new ArrayList<BaseListItem>();
        for (int i = 0; i < count; i++) {
            // Each record must be a UserModel, or the cast throws. The fragment is passed to each
            // cell so that the cell's row actions come back through onItemAction.
            UserModel user = (UserModel) users.get(i);
            
            items.add(new UserFeedCell(user,this));
        }
        return items;
    }

    private void showList(ArrayList<BaseListItem> items, int offset) {
        // When hasNoItems(offset) holds, a new ItemAdapter replaces whatever the list showed.
        // Otherwise the items are appended to the adapter already set on the list, which must be
        // an ItemAdapter, and the list is refreshed.
        if (hasNoItems(offset)) {
            friendRequestList.setAdapter(new ItemAdapter(getHostContext(), friendRequestList, items));
        } else {
            ItemAdapter adapter = (ItemAdapter) friendRequestList
                    .getAdapter();
            adapter.appendItems(items);
            adapter.refresh();
        }
    }

    /**
     * Runs only when PageUtils.handleUserTokenExpiredDefault allows it. On success, the stored
     * request count drops by one and the row is removed.
     */
    private void deleteRequest(final UserModel model) {
        if (PageUtils.handleUserTokenExpiredDefault(this)) {
            startLoading();
            addRequestTag(FriendApi.deleteFriendRequest(model.id,
                    new KTNetRequestListener() {

                        @Override
                        public void onNetRequestComplete(KTNetRequest sender,
                                boolean success, Object responseObject,
                                Object userData) {
                            stopLoading();
                            if (success) {
                                Context context = AppContext.getContext();
                                // Lowers the stored count by one for each handled request, for
                                // example from 5 to 4. This line does not stop the count at zero.
                                Tools.setRequestCount(context, Tools.getRequestCount(context) - 1);
                                refreshRequest(model);
                            } else {
                                PageUtils.showErrorToast(userData);
                            }
                        }
                    }));
        }
    }

    /**
     * Follows the same steps as deleteRequest, including the token check, the count decrement and
     * the row removal. It also posts a notification after a successful accept.
     */
    private void acceptRequest(final UserModel model) {
        if (PageUtils.handleUserTokenExpiredDefault(this)) {
            startLoading();
            addRequestTag(FriendApi.acceptFriendRequest(model.id,
                    new KTNetRequestListener() {

                        @Override
                        public void onNetRequestComplete(KTNetRequest sender,
                                boolean success, Object responseObject,
                                Object userData) {
                            stopLoading();
                            if (success) {
                            	Context context = getHostContext();
                            	
                                Tools.setRequestCount(context,
                                        Tools.getRequestCount(context) - 1);
                                // The row is removed before the notification is posted, so
                                // listeners run after the list has already changed.
                                refreshRequest(model);

                                Notification notification = new Notification(
                                        "kt.friend.accepted");
                                // On success the response must be a ChatRequest, and model.user
                                // must be non-null for the nickname. Listeners for
                                // kt.friend.accepted receive the request with its note set to the
                                // accepted user's nickname.
                                ChatRequest request = (ChatRequest) responseObject;
                                request.note = model.user.nickname;
                                notification.obj = request;
                                NotificationCenter.postNotification(notification);
                            } else {
                                PageUtils.showErrorToast(userData);
                            }
                        }
                    }));
        }
    }

    /**
     * Must run before bindAdapterView and the first load in onViewCreated, because both of those
     * use friendRequestList.
     */
    private void initViews() {
        friendRequestList = (ListView) getContentView().findViewById(
                Res.IdRes.friendRequestsList);
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogParams dialogParams = new DialogParams();

        dialogParams.showCloseButton = true;
        dialogParams.titleText = AppContext.getContext().getResources()
				.getString(Res.ResString.friendRequestsTitle);

        // The only header button. It asks for confirmation, then runs the token check, and only
        // then sends the ignore-all request.
        dialogParams.addButton(Res.DrawableRes.ignoreAllIcon,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Context context = getHostContext();
						Dialogs.showMessageDialog(context, null,
								context.getString(Res.ResString.ignoreAllConfirm),
								Res.ResString.dialogConfirm, Res.ResString.dialogCancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										if (PageUtils
												.handleUserTokenExpiredDefault(FriendRequestsFragment.this)) {
											startLoading();
											int requestId = FriendApi
													.ignoreAllFriendRequests(new KTNetRequestListener() {

														@Override
														public void onNetRequestComplete(
																KTNetRequest sender,
																boolean success,
																Object responseObject,
																Object userData) {
															stopLoading();
															if (success) {
																Context context = AppContext
																		.getContext();
																// Success sets the stored count straight to 0 rather
																// than decrementing it, then calls openWithAnimation
																// with the application context and null arguments.
																Tools.setRequestCount(
																		context,
																		0);
																openWithAnimation(
																		context,
																		null,
																		null);
															} else {
																// Failure shows the KTError description but leaves
																// the list and the count unchanged.
																KTError err = (KTError) userData;
																Toaster.show(err.description);
															}
														}
													});
											// The request id is registered only after the call has
											// been made, and only when the token check allowed it.
											addRequestTag(requestId);
										}

									}
								}, true);
                    }
                });

        return DialogViewFactory.buildDialogView(
                context, this, dialogParams);
    }
    
    @Override
    protected void onViewCreated(Context context, View contentView) {
        // The order matters: the base setup runs first, then friendRequestList is bound, then it
        // is registered with bindAdapterView, and only then does the first load start, whose
        // callback writes to that list.
        super.onViewCreated(context, contentView);
        initViews();
        bindAdapterView(friendRequestList);
        reload();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemAction(BaseListItem item, int fromWhere, Object param) {
        // Row actions are selected by fromWhere. Code 4 shows a popup menu for the row, 1 accepts
        // the request and 3 logs an event and opens the user's profile. For codes 4 and 1, param
        // must be the row's UserModel.
        switch (fromWhere) {
            case  4:
                PopupMenuParams params = new PopupMenuParams();
                params.menuRes = Res.MenuRes.friendRequestMenu;
                final UserModel model = (UserModel) param;
                params.listener = new MenuActionListener() {

                    @Override
                    public void onMenuItemClick(ActionMenu menu, MenuItem menuItem) {
                        // Only the delete menu entry is handled; any other item in the menu does
                        // nothing.
                        if (menuItem.getItemId() == 
                                Res.IdRes.menuDelete) {
                            deleteRequest(model);
                        }
                    }

                    @Override
                    public void onDismiss(ActionMenu menu) {
                        
                    }
                };
                fillBounds(params);
                PopupMenuUtil.showPopupMenuForList(
                        getHostContext(), friendRequestList,
                        item, params);
                break;
            case 1:
                acceptRequest((UserModel) param);
                break;
            case 3:
                HashMap<String, Object> map = new HashMap<String, Object>();
                Analytics.recordEvent(AppContext.getContext(),"elmetia_cross_active_users_main", null);
                map.put("model", param);
                // The profile page receives the row's param under the key "model".
                openPage(AppContext.getContext(), new UserProfilePage(AppContext.getContext(), null, map));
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
        return Res.LayoutRes.friendRequestsPage;
    }

     @Override
    public void onDestroy(Context context) {     
        // A missing adapter and an adapter with no rows both count as all requests being cleared.
        ItemAdapter adapter = ItemAdapter.from(friendRequestList);
        boolean ignoreAll = adapter == null || adapter.getCount() == 0;
        //clear all 
        Notification noti = new Notification("kt.friend.requests.clear");
        // arg1 is 1 when no request rows remain and 0 otherwise. The notification is posted under
        // kt.friend.requests.clear on every destroy.
        noti.arg1 = 0;
        if(ignoreAll)
            noti.arg1 = 1;
        NotificationCenter.postNotification(noti);
        
        // refreshRequest checks for this null, so an accept or delete callback that arrives late
        // leaves the released list alone.
        friendRequestList = null;
        HomeController.getInstance().setDirty(false);
        super.onDestroy(context);
    }

    @Override
    public int[] getAdapterIds() {
        return new int[] { Res.IdRes.friendRequestsList };
    }

    /**
     * Fetches only when PageUtils.handleUserTokenExpiredDefault allows it.
     */
    @Override
    protected void loadPageData() {
        if (PageUtils.handleUserTokenExpiredDefault(this)) {
            fetchRequests();
        }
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
        // The base class handles the refresh first, then the pull-to-refresh view is finished
        // directly, with no reload.
        getRefreshView().finishRefresh();
    }

    /**
     * Removes the row whose id matches model.getId() and refreshes the list. When no rows remain,
     * it calls onEnter with the host context. It does nothing once the list has been released or
     * when the model has no id.
     */
    public void refreshRequest(UserModel model) {
        if (friendRequestList != null) {
            if(model.getId() == null){
                return;
            }
            ItemAdapter adapter = ItemAdapter
                    .from(friendRequestList);
            // indexOf looks the row up by its id, and the result goes straight into removeAt.
            adapter.removeAt(adapter.indexOf(model.getId()));
            adapter.refresh();
            if(adapter.getCount() <= 0){
                onEnter(getHostContext());
            }
        }
    }
}
