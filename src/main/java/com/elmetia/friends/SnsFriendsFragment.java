/*
 * Lists which of the user's friends on one social network are already on the server, and lets the
 * user send each of them a friend request or share a status to that network. The network type
 * comes from the intent's sns-type extra, and the network users come from the constructor. When
 * the view is created, bindViews binds the list and hides the share controls if the network cannot
 * post a status. Then requestSnsFriendInfo sends every network user id to FriendApi in one
 * request. Returned records are matched back to network users by id and shown as SnsUserAdapter
 * rows; no users, a failed request or an empty result shows the empty layout.
 */
package com.elmetia.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.Notification;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.util.ViewUtils;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.community.FriendModel;
import com.elmetia.community.LikeListResponse;
import com.elmetia.community.LikeRecord;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.Settings2;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.DialogViewFactory.DialogParams;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.feed.SnsUserAdapter;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.Res;
import com.elmetia.share.ShareHelper;
import com.elmetia.share.ShareParams2;
import com.elmetia.tools.Toaster;

import java.util.ArrayList;

public class SnsFriendsFragment extends LifeCyclePage  implements FeedPage{
    private final int pageSize = 20;
    private String snsType;
    /**
     * Supplied by the caller and set only when the intent is non-null. buildFriendItems searches
     * this list for each returned friend.
     */
    private ArrayList<KTSNSUser> snsUsers;
    private ArrayList<LikeRecord> friends;
    private ListView friendListView;
    /**
     * Replaced on every updateAdapter call; onItemAction refreshes it after a friend request is
     * sent.
     */
    private ItemAdapter adapter = null;
    public SnsFriendsFragment(Context context, Intent intent,
            ArrayList<KTSNSUser> snsUsers) {
        super(context, intent);
        // With a null intent, both snsType and snsUsers stay null, so requestSnsFriendInfo goes
        // straight to the empty state.
        if (intent != null) {
            snsType = intent.getStringExtra("sns-type");
            this.snsUsers = snsUsers;
        }   
      
    }
    
    private void showFriends(ArrayList<LikeRecord> friends) {
        this.friends = friends;
        if (this.friends != null && !this.friends.isEmpty()) {
            Context context = getHostContext();
            View contentView = getContentView();
            // The network's friends_hint_visibility property decides whether a footer hint is
            // added. Only the exact string "visible" turns it on, and a null or empty value counts
            // as hidden.
            String visibility_hint  = (String) KTSNS.getProperty(context, snsType,
                    "friends_hint_visibility");            
            if(!TextUtils.isEmpty(visibility_hint )&& visibility_hint.equals("visible")){
            	Activity host = (Activity) getHostContext();
                View footerView = host.getLayoutInflater().inflate(
                        Res.LayoutRes.listFooter, null);                
                TextView footerText = (TextView) footerView
                        .findViewById(Res.IdRes.footerText);
                footerText.setText(context.getString(Res.ResString.friendsFooterHint));
            	friendListView.addFooterView(footerView);
            }
            
        	// The empty layout and the content layout are swapped here, and showEmptyState2 does
        	// the reverse.
        	contentView.findViewById(Res.IdRes.emptyLayout).setVisibility(View.GONE);
            contentView.findViewById(Res.IdRes.contentLayout).setVisibility(View.VISIBLE);

            // The header text is a format string filled with the application label from
            // createContentView.
            String content = Toaster.prepareFormat(context
                    .getString(Res.ResString.friendsHeaderFormat));
            View headerView = PageUtils
                    .inflateTipView(
                    		context,
                            String.format(content,
                                    createContentView(context)), null);
            // The header and footer are added to the list before updateAdapter sets the adapter,
            // which older ListView versions require.
            friendListView.addHeaderView(headerView);
            ArrayList<BaseListItem> items = buildFriendItems(this.friends);
            // updateAdapter always builds and sets a new adapter, whatever offset is given.
            updateAdapter(items, 0);
        } else {
            showEmptyState2();
        }
    }
    private void updateAdapter(ArrayList<BaseListItem> items,int offset) {
		ListView listView =(ListView)getContentView().findViewById(Res.IdRes.snsFriendsList);
		adapter = new ItemAdapter(getHostContext(),
				friendListView, items);
		friendListView.setAdapter(adapter);
	}


	/**
	 * Keeps only friends whose id on this network equals a network user's getUserId. A friend with
	 * no id for the network, or with no matching user, gets no row. For example, friends A
	 * (network id 11) and B (network id 99) with network users [11, 12] give one row, for A. Each
	 * row pairs the server FriendModel with the matching KTSNSUser.
	 */
	private ArrayList<BaseListItem> buildFriendItems(
            ArrayList<LikeRecord> friends) {
        int count = friends == null ? 0 : friends.size();
        ArrayList<BaseListItem> items = new ArrayList<BaseListItem>();
        for (int i = 0; i < count; i++) {
            FriendModel friend = (FriendModel) friends.get(i);
            String sns = friend.getSns(snsType);
            KTSNSUser snsUser = null;
            if (sns != null) {
                for (KTSNSUser ksu : snsUsers) {
                    if (sns.equals(ksu.getUserId())) {
                        snsUser = ksu;
                        break;
                    }
                }
                if (snsUser != null) {
                    items.add(new SnsUserAdapter(this, friend, snsUser));
                }
            }

        }

        return items;
    }
    


	/**
	 * bindViews must run first. It binds friendListView, which the request
	 * callback later uses.
	 */
	private void initData() {
        bindViews();
        // This method has an empty body, so the visible indicator comes from startLoading inside
        // requestSnsFriendInfo.
        showLoadingIndicator();
        loadFriends();
    }

    private void requestSnsFriendInfo() {
        if (snsUsers != null && !snsUsers.isEmpty()) {
            // Joins the user ids with commas and no trailing comma; for example, ids a, b and c
            // give "a,b,c".
            StringBuffer sb = new StringBuffer();
            int i = 0;
            int count = snsUsers.size();
            for (KTSNSUser user : snsUsers) {
                sb.append(user.getUserId());
                // i tracks the position in the list so that the last id gets no separator.
                if (i != count - 1) {
                    sb.append(",");
                }
                i++;
            }
            startLoading();
            addRequestTag(FriendApi.fetchSnsFriends(snsType, sb.toString(),
                    new KTNetRequestListener() {

                        @Override
                        public void onNetRequestComplete(KTNetRequest sender,
                                boolean success, Object responseObject,
                                Object userData) {

                            stopLoading();
                            if (success) {
                                LikeListResponse resp = (LikeListResponse) responseObject;
                                // showFriends decides between the list and the empty state,
                                // depending on whether the result has any items.
                                showFriends(resp.getItems());
                            } else {
                                showEmptyState2();
                            }
                            // Runs after both branches, so the page leaves its loading state even
                            // when the request fails.
                            showContent();
                        }
                    }));
        } else {
            // With no network users, no request is sent at all.
            showEmptyState2();
        }
    }

    /**
     * Returns the application's label from the PackageManager rather than a view; the header text
     * uses it as its placeholder value.
     */
    private String createContentView(Context context) {
        PackageManager pm = context.getApplicationContext()
                .getPackageManager();
        String applicationName = (String) pm.getApplicationLabel(context
                .getApplicationInfo());

        return applicationName;
    }

    

    /**
     * Fills the empty text with the network's localized name, shows the hint view only when
     * friends_hint_visibility is exactly "visible", and switches to the empty layout.
     */
    private void showEmptyState2() {
        Context context = getHostContext();
        String content = String.format(
				Toaster.prepareFormat(context.getString(Res.ResString.snsFriendsEmptyFormat)),
                KTSNS.localizedName(context, snsType, null));
        View contentView = getContentView();
             
        String visibility_hint  = (String) KTSNS.getProperty(context, snsType,
                "friends_hint_visibility");            
        if(!TextUtils.isEmpty(visibility_hint )&& visibility_hint.equals("visible")){
        	contentView.findViewById(Res.IdRes.friendsHint).setVisibility(View.VISIBLE);
        }else{
        	contentView.findViewById(Res.IdRes.friendsHint).setVisibility(View.GONE);
        }
       

        contentView.findViewById(Res.IdRes.emptyLayout).setVisibility(View.VISIBLE);
        contentView.findViewById(Res.IdRes.contentLayout).setVisibility(View.GONE);
        TextView emptyView = (TextView) contentView
                .findViewById(Res.IdRes.emptyText);
        emptyView.setText(content);
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogParams dialogParams = new DialogParams();

        dialogParams.showCloseButton = true;
        // The word-spacing setting decides whether a space separates the network name from the
        // title suffix.
        String spaceStr = Settings2.useWordSpacing() ? " " : "";
        String friendsText = KTSNS.localizedName(context,
                snsType, null)
                + spaceStr
                + context.getResources().getString(
						Res.ResString.friendsTitleSuffix);
        dialogParams.titleText = friendsText;

        return DialogViewFactory.buildDialogView(
                context, this, dialogParams);
    }

    @Override
    protected void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        initData();
    }

    @Override
    public void onNotification(Notification noti) {
        super.onNotification(noti);
    }

    @Override
    public void onItemAction(BaseListItem item, int fromWhere, Object param) {
        // Code 1 sends a friend request to the FriendModel in param. On success, the row gets
        // handleAction(1, 0, null) and the adapter is refreshed so the row can redraw. Code 2
        // shows the user's info.
        switch (fromWhere) {
            case 1:
                final FriendModel model = (FriendModel) param;
                startLoading();
                addRequestTag(FriendApi.sendFriendRequest(
                        model.getId(), new KTNetRequestListener() {
                            @Override
                            public void onNetRequestComplete(KTNetRequest sender,
                                    boolean success, Object responseObject,
                                    Object userData) {
                                stopLoading();
                                if (success) {
                                    Toaster.show(Res.ResString.friendRequestSent);
                                                                      
									item.handleAction(1, 0, null);
                                    adapter.refresh();
                                } else {
                                    PageUtils.showErrorToast(userData);
                                }
                            }
                        }));
                break;
            case 2:
                PageUtils.showUserInfo(this, param);
                break;
            default:
                break;
        }
    }

    @Override
    public int[] getClickableIds() {
        int[] ids = { Res.IdRes.shareButton, Res.IdRes.shareLabel };
        return ids;
    }

    @Override
    protected int getLayoutId() {
        return Res.LayoutRes.snsFriendsPage;
    }

    @Override
    public void onDestroy(Context context) {
        // The content view is released before the base class tears the page down.
        ViewUtils.release(getContentView());
        super.onDestroy(context);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    @Override
    public int[] getAdapterIds() {
        // The same list id that bindViews binds to friendListView.
        return new int[] { Res.IdRes.friendsList };
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

    public void bindViews() {
        friendListView = (ListView) getContentView().findViewById(
                Res.IdRes.friendsList);

        // When the network does not support postStatus, both share controls are hidden, even
        // though getClickableIds still lists them.
        if (!KTSNS.isActionSupported(getHostContext(), snsType,
                "postStatus")) {
            View contentView = getContentView();
            contentView.findViewById(Res.IdRes.shareButton).setVisibility(
                    View.GONE);
            contentView.findViewById(Res.IdRes.shareLabel)
                    .setVisibility(View.GONE);
        }

    }

    public void loadFriends() {
        requestSnsFriendInfo();
    }

    public void showLoadingIndicator() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The button and its label run the same share action.
        if (id == Res.IdRes.shareButton || id == Res.IdRes.shareLabel) {
        	ShareParams2 sp = new  ShareParams2();
            String name = CategoryRegistry.appName;
            String format1 = Toaster.prepareFormat(AppContext.getContext().getString(
					Res.ResString.shareTextFormat));
            // The share text is a format string filled with the app name and the logged-in user's
            // nickname, so LoginManager.getLoginUser() must be non-null when sharing.
            sp.content = String.format(format1, name, LoginManager.getLoginUser().nickname);
          
            sp.clickEvent = "elmetia_sns_share_click";
            sp.successEvent = "elmetia_sns_share_from_addfriends_success";
            ShareHelper.shareStatus(snsType, snsType, null, sp);
        }

    }
}
