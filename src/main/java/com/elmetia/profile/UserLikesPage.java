/*
 * Shows a paged list of the users who liked a profile, inside a dialog-style page with a close
 * button. onViewCreated installs an empty adapter and calls loadPageData, which runs loadLikers;
 * its network callback turns each LikeRecord into a CountdownCell via buildItems, and showItems
 * either installs a new adapter or appends to the current one. On one's own profile, a timestamp
 * in shared preferences is read when building cells and rewritten with the response time after
 * each successful load.
 */
package com.elmetia.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.PreferenceUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.BadgeManager;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.core.panel.ListPage;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.feed.CountdownCell;
import com.elmetia.login.LoginManager;
import com.elmetia.community.FriendModel;
import com.elmetia.community.LikeListResponse;
import com.elmetia.community.LikeRecord;
import com.elmetia.res.Res.IdRes;
import com.elmetia.res.Res.LayoutRes;
import com.elmetia.res.Res.ResString;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @brief  UserLikesPage 赞过xx的人列表
 */
public class UserLikesPage extends ListPage implements FeedPage {

	private FriendModel profileModel;
	/**
	 * Static, so every instance shares it; each constructor resets it to "0" before it is sent as
	 * the cursor argument of getLikers.
	 */
	public static String lastId;
	private ArrayList<BaseListItem>  items;
	private boolean myProfile;

	public UserLikesPage(Context context, Intent intent, HashMap<String, Object> presetValues) {
		super(context, intent);
		profileModel = (FriendModel) presetValues.get("model");
		lastId="0";
		// Defaults to false when the intent lacks the extra, so the page then skips the
		// stored-timestamp and badge handling.
		myProfile=intent.getBooleanExtra("is_myprofile",false);
	}
	
	
	/**
	 * A null list yields an empty result rather than an exception; each record is cast to
	 * FriendModel, so a record of another type would throw ClassCastException.
	 */
	private ArrayList<BaseListItem> buildItems(ArrayList<LikeRecord> likes){
        int likesize = (likes == null) ? 0 : likes.size();
        ArrayList<BaseListItem> ret = new ArrayList<BaseListItem>();
        long likeTime=0L;
        // Only one's own profile reads the stored time; for other profiles every cell gets 0.
        if (myProfile){
            SharedPreferences sp=PreferenceUtil.getPreferences(getHostContext());
            likeTime=sp.getLong("kt_query_user_likes"+ LoginManager.getLoginUser().userId,0L);

        }
        for (int i = 0; i < likesize; i++) {
            ret.add(new CountdownCell((FriendModel) likes.get(i),this,likeTime,myProfile));
        }
        return ret;
    }
	
    private void showItems(ArrayList<BaseListItem> items, int offset) {

        TextView titleView=(TextView)getContentView().findViewById(IdRes.likesEmptyText);
        
        // Picks the self or other empty hint; profileModel must be non-null here, while a
        // logged-out user falls to the other text.
        if(LoginManager.getLoginUser()!=null &&  profileModel.userId.equals(LoginManager.getLoginUser().userId))
            titleView.setText(ResString.emptyHintSelf);
        else
        	titleView.setText(ResString.emptyHintOther);
        ListView listView = (ListView)getContentView().findViewById(IdRes.likesList);
        // When hasNoItems is true for this offset, the list gets a fresh adapter; otherwise the
        // items are appended to the adapter already on the list, which onViewCreated guarantees
        // exists.
        if (hasNoItems(offset)) {
            this.items = items;
        	listView.setAdapter(new ItemAdapter(getHostContext(), listView, this.items));
        } 
        else {
            ItemAdapter adapter = (ItemAdapter) listView.getAdapter();
            adapter.appendItems(items);
            adapter.refresh();
        }

    }
    
    private void loadLikers() {
        Context context = getHostContext();
        // Captured as final so the callback compares against the page index at request time, not
        // whatever it is when the reply arrives.
        final int offset = getPageIndex();
        // Requests 15 likers per page, the same 15 passed to onDataLoaded below.
        addRequestTag(AccountApi.getLikers(profileModel.userId, lastId, offset, 15, new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object response, Object error) {

                // After onDestroy, profileModel and items are null, so a late reply is ignored
                // instead of touching them.
                if (!isDestroyed()) {
                    stopLoading();
                    getRefreshView().finishRefresh();
                    LikeListResponse likesResponse=null;
                	if (success) {
                	     likesResponse = (LikeListResponse) response;
                	    ArrayList<LikeRecord> likes = likesResponse.getItems();
                		ArrayList<BaseListItem> items = buildItems(likes);
                		showItems(items, offset);
                		//save query items.time
                        if (myProfile){
                            SharedPreferences.Editor editor=PreferenceUtil.getEditor(getHostContext());
                            // Stores the server time from the response under a key built from the
                            // profile's user id.
                            editor.putLong("kt_query_user_likes"+ profileModel.userId, likesResponse.getTime());
                            PreferenceUtil.commit(editor);
                        }
                		// The empty text is shown only on a first page whose total is zero or
                		// less; later pages leave its visibility alone.
                		if (hasNoItems(offset)) {
                            if (likesResponse.getTotal() <= 0)
                                getContentView().findViewById(IdRes.likesEmptyText).setVisibility(View.VISIBLE);
                            else
                                getContentView().findViewById(IdRes.likesEmptyText).setVisibility(View.GONE);
                        }
                		
                		showContent();
                    } 
                	else {
                	    // On failure likesResponse stays null, and that null is passed to
                	    // onDataLoaded.
                	    PageUtils.showErrorToast(error);
                	    showEmptyState();
                    }
                	
                	// This runs on failure too, with a null response and the error flag set. The
                	// 15 must match the page size passed to getLikers.
                	UserLikesPage.this.onDataLoaded(likesResponse, success ? false : true,  15);     //每页15个

                }
            }
        }));
    }    
    

	@Override
	protected View createHeaderView(Context context) {
		DialogViewFactory.DialogParams dp = new DialogViewFactory.DialogParams();
		dp.showCloseButton = true;
		// Both branches set the same title.
		if(myProfile)
			dp.titleText=AppContext.getContext().getString(ResString.likesTitle);
		else
			dp.titleText=AppContext.getContext().getString(ResString.likesTitle);
		return DialogViewFactory.buildDialogView(context, this, dp);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		ListView listView = (ListView) view.findViewById(IdRes.likesList);
		// An adapter with no items is installed up front so that a later showItems can append to
		// it.
		listView.setAdapter(new ItemAdapter(getHostContext(), listView, null));
		bindAdapterView(listView);
		loadPageData();
		startLoading();
	}

	@Override
	public void onItemAction(BaseListItem item, int itemid, Object obj) {
		// Action id 1 opens the user info for the object passed with the action; other ids do
		// nothing.
		if (itemid == 1) {
			PageUtils.showUserInfo(this, obj);
		}

	}

	@Override
	public int[] getClickableIds() {
		return null;
	}

	@Override
	public int[] getAdapterIds() {
		return new int[] {IdRes.likesList};
	}


	@Override
	protected int getLayoutId() {
		return LayoutRes.userLikesPage;
	}

	@Override
	public void onClick(View v) {
	      
	}
	
	

    @Override
    public void onDestroy(Context context) {
        if(myProfile){
            // Leaving one's own likes page clears badge 16.
            BadgeManager.setBadge(16, false);
        }
        // Dropping these references is why the request callback checks isDestroyed first.
        profileModel=null;
		items=null;
        super.onDestroy(context);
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
        // A pull-to-refresh reloads through reloadPage after the base handling.
        reloadPage();
    }

    @Override
    protected void loadPageData() {
        // Loading page data here just issues the likes query.
        loadLikers();
    }

}
