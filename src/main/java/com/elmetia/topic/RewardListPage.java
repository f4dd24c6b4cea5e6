/*
 * Lists the reward records of the RewardStatus passed under "model", building the list once when
 * the view is created. setupViews binds the views, hides the empty image and wraps each record in
 * a RewardItemAdapter fed to an ItemAdapter. Tapping the rewards button, or a "kt.login"
 * notification, calls requestRewards for the status's msgId, and a successful request opens
 * WelcomePage.
 */
package com.elmetia.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.feed.RewardItemAdapter;
import com.elmetia.community.LikeRecord;
import com.elmetia.community.RewardStatus;
import com.elmetia.open.KTRewardItem;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.R;
import com.elmetia.reward.RewardRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RewardListPage extends LifeCyclePage {

    private ListView rewardList;
    private ImageView emptyImage;
    private RewardStatus rewardModel;
    
    public RewardListPage(Context host, Intent open, HashMap<String, Object> data) {
        super(host, open);
        // Observers are registered in the constructor, so notifications can arrive before the view
        // exists.
        NotificationCenter.addObserver(this, "kt.loginregister.finish");
        NotificationCenter.addObserver(this, "kt.login");
        addBlockedTag("kt.login");
        // Precondition: data must hold a RewardStatus under "model"; setupViews reads its rewards
        // and requestRewards its msgId.
        rewardModel = (RewardStatus) data.get("model");
    }

    private ArrayList<BaseListItem> toRewardItems(List<LikeRecord> rewards) {
    	ArrayList<BaseListItem> items = new ArrayList<BaseListItem>();
    	for(LikeRecord like : rewards) {
    		// Each record must be a KTRewardItem at runtime, or this cast throws
    		// ClassCastException.
    		RewardItemAdapter reward = new RewardItemAdapter((KTRewardItem) like);
    		items.add(reward);
    	}
	
    	return items;
    }
    
	private void bindRewards(ArrayList<BaseListItem> items) {
		// A new adapter is built on each call, replacing any earlier one on the list.
		ItemAdapter adapter = new ItemAdapter(getHostContext(), rewardList, items);
		rewardList.setAdapter(adapter);
		adapter.refresh();
	}
	
    private void setupViews() {
    	// bindViews must run first, since hideEmptyImage and bindRewards use the fields it sets.
    	bindViews();
        hideEmptyImage();
        updateViews();
        
    	// The raw List cast lets rewards pass whatever its declared element type; the per-element
    	// cast in toRewardItems still applies.
    	ArrayList<BaseListItem> items = toRewardItems((List) rewardModel.rewards);
    	bindRewards(items);
    }

    private void requestRewards() {
        
        RewardRequester.requestRewards(this, rewardModel.msgId, false, new KTNetRequestListener() {
			
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success,
					Object result, Object parameter) {
				// Only success is acted on; a failed request changes nothing on screen.
				if (success) {
                    // Opens a WelcomePage, then calls openWithAnimation with null arguments.
                    openPage(getHostContext(), new WelcomePage(getHostContext(), null, null));
					openWithAnimation(getHostContext(), null, null);
				}
			}
		});
    }
    
    @Override
    protected View createHeaderView(Context context) {
        DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
        params.showCloseButton = true;
        params.titleText = context.getString(R.string.rewards_title);
        return DialogViewFactory.buildDialogView(context, this, params);
    }

    @Override
    protected void onViewCreated(Context context, View root) {
        super.onViewCreated(context, root);
      setupViews();
        showContent();
    }

    @Override
    protected void onNotification(Notification notification) {
        super.onNotification(notification);
        // A login runs the same request as the rewards button.
        if ("kt.login".equals(notification.name)) {
            requestRewards();
        } else if ("kt.loginregister.finish".equals(notification.name)){
        	
        }
    }
    
    @Override
    public int[] getClickableIds() {
        return new int[] {
                R.id.rewards_button,
        };
    }

    @Override
    protected int getLayoutId() {
        return R.layout.rewards_list;
    }


    @Override
    public void onDestroy(Context context) {
        rewardList = null;
        
        super.onDestroy(context);
    }

	@Override
	public void onPause(Context context) {
		super.onPause(context);
	}
	
   public void bindViews() {
        View root = getContentView();

        rewardList = (ListView) root.findViewById(R.id.rewards_list);

        emptyImage = (ImageView) root.findViewById(R.id.rewards_empty_image);
    }

   public void hideEmptyImage() {
        // Nothing in this page makes the empty image visible again, even when rewards is empty.
        emptyImage.setVisibility(View.GONE);
    }
   
	public void updateViews() {
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			default: break;
		}
		return super.handleMessage(msg);
	}

	@Override
	public void onClick(View v) {
        Activity activity = (Activity) getHostContext();
        if (v.getId() == R.id.rewards_button) {
        	requestRewards();
        }
    }
}
