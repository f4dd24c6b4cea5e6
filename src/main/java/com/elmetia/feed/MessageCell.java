/*
 * Renders a notice in a message list: icon, title, content, time, and at most one action button
 * chosen by the notice's type. getViewType maps the type string, and for notifications whether a
 * deeplink exists, to a number that both bindData and bindClickListeners switch on, so the two
 * stay in step. Content starts collapsed at ten lines; a one-shot pre-draw listener decides
 * whether to show an expand button, and the expanded state is kept on the model so it survives
 * view recycling. Claiming a reward comes back as action 1 in handleAction, which marks the notice
 * claimed and refreshes the adapter.
 */
package com.elmetia.feed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.community.Notice;
import com.elmetia.res.Res.ColorRes;
import com.elmetia.res.Res.DrawableRes;
import com.elmetia.res.Res.IdRes;
import com.elmetia.res.Res.LayoutRes;
import com.elmetia.res.Res.ResString;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.tools.Tools;
import com.elmetia.widget.TouchListener;

public class MessageCell extends BaseListItem {
	protected Notice model;

	public MessageCell(FeedPage page, Notice model) {
		setPage(page);
		this.model=model;
		imageLoader = new ImageViewLoader(this, BitmapHelper.getThumbnailCache());
		imageLoader.setPlaceholder(DrawableRes.PLACEHOLDER);
	}

	@Override
	public FeedModel getModel() {
		return model;
	}

	private ViewHolder createViewHolder(View v) {
		final ViewHolder holder = new ViewHolder();
		holder.icon =(ImageView) v.findViewById(IdRes.ICON);
		holder.titleView = (TextView) v.findViewById(IdRes.TITLE);
		holder.contentView = (TextView) v.findViewById(IdRes.CONTENT);
		holder.timeView = (TextView) v.findViewById(IdRes.TIME);
		holder.rewardButton = (TextView) v.findViewById(IdRes.REWARD_BUTTON);
		holder.notifyButton = (TextView) v.findViewById(IdRes.NOTIFY_BUTTON);
		holder.deeplinkButton= (TextView) v.findViewById(IdRes.DEEPLINK_BUTTON);
		holder.expandButton = (TextView) v.findViewById(IdRes.EXPAND_BUTTON);
		holder.gotopicButton = (TextView) v.findViewById(IdRes.GOTOPIC_BUTTON);
		holder.rootView=v;
		return holder;
	}

	private void bindClickListeners(final ViewHolder holder) {
		if (holder != null) {
			// Each case wires the button that bindData made visible for the same type: 1 reward
			// (event 4), 2 and 3 notify (event 3), 4 deeplink (event 5), 5 go-to-topic (event 7);
			// type 0 binds no button.
			switch (getViewType()) {
			case 1:
				holder.rewardButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dispatchEvent(4, model);
					}
				});
				// TouchListener is attached alongside the click listener on the reward, notify and
				// deeplink buttons only.
				holder.rewardButton.setOnTouchListener(new TouchListener());
				break;

			case 2:
			case 3:
				holder.notifyButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dispatchEvent(3,model);
						
					}
				});
				holder.notifyButton.setOnTouchListener(new TouchListener());
				break;
			case 4:
				holder.deeplinkButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dispatchEvent(5, model);
					}
				});
				holder.deeplinkButton.setOnTouchListener(new TouchListener());
				break;
			case 5:
				holder.gotopicButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dispatchEvent(7, model);
					}
				});
				break;
			}
			holder.icon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dispatchEvent(0, model);
				}
			});
			// Returns false, so the long click is not reported as consumed.
			holder.rootView.setOnLongClickListener(new android.view.View.OnLongClickListener() {

	            @Override
	            public boolean onLongClick(View v) {
	                dispatchEvent(6, model);
	                return false;
	            }
	        });
			// prepare for expanding / collapsing
			holder.contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				
				@Override
				public boolean onPreDraw() {
					// Removed on its first call, so the check runs once per bind, after layout has
					// counted the lines.
					holder.contentView.getViewTreeObserver().removeOnPreDrawListener(this);
					
					// Ten is the collapsed cap that bindData sets, so reaching it means the text
					// may be cut off and needs the expand button; an already expanded notice keeps
					// the button hidden.
					if(holder.contentView.getLineCount()>=10){
						if(model.expanded){
							holder.expandButton.setVisibility(View.GONE);
						}
						else{
							holder.expandButton.setVisibility(View.VISIBLE);
						}
						
						
						holder.expandButton.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Expanding lifts the line cap and records it on the model, so
								// later binds restore the full text through model.maxLines.
								if(holder.expandButton.getVisibility()==View.VISIBLE){
									holder.contentView.setMaxLines(Integer.MAX_VALUE);
									holder.expandButton.setVisibility(View.GONE);
									model.expanded=true;
									model.maxLines=Integer.MAX_VALUE;
								}
							}
						});
					}else{
						holder.expandButton.setVisibility(View.GONE);
					}
					return true;
				}
			});
		}
	}

	private void bindData(ViewHolder holder, boolean fromCache) {
		if (model != null && holder != null) {
			final Context context = AppContext.getContext();
			// An empty imageUrl hides the icon instead of showing a placeholder.
			if (TextUtils.isEmpty(model.imageUrl)) {
				holder.icon.setVisibility(View.GONE);
			} else {
				imageLoader.loadImage(
						ImageViewLoader.sizedUrl(model.imageUrl, 120, 120),holder.icon, !fromCache);
				holder.icon.setVisibility(View.VISIBLE);
			}

			holder.titleView.setText(""+model.title);
			// A null content string is shown empty, since toHalfWidth would throw on it.
			holder.contentView.setText(""+toHalfWidth(model.content == null ? "" : model.content));

			int unread = context.getResources().getColor(ColorRes.TEXT_NORMAL);
			int read = context.getResources().getColor(ColorRes.TEXT_ACCENT);
			// Status "0" picks the TEXT_NORMAL colour for title and content; any other status
			// picks TEXT_ACCENT.
			holder.titleView.setTextColor(model.status.equals("0") ? unread : read);
			holder.contentView.setTextColor(model.status.equals("0") ? unread : read);
			// time is multiplied by 1000L, so the product is computed as a long.
			holder.timeView.setText(""+Tools.formatTime(context, model.time*1000L));
			
			// prepare for expanding / collapsing
			if(!model.expanded){
				holder.contentView.setMaxLines(10);
				holder.expandButton.setVisibility(View.GONE);
			}else{
				holder.contentView.setMaxLines(model.maxLines);
				holder.expandButton.setVisibility(View.GONE);
			}
			
			switch (getViewType()) {
			case 1:
				// can't click it if already claimed
				holder.rewardButton.setEnabled(model.status.equals("2") ? false : true);
				holder.rewardButton.setText(model.status.equals("2") ? 
						ResString.REWARDED_TEXT : ResString.REWARD_TEXT);
				holder.rewardButton.setVisibility(View.VISIBLE);
				holder.notifyButton.setVisibility(View.GONE);
				holder.deeplinkButton.setVisibility(View.GONE);				
				holder.gotopicButton.setVisibility(View.GONE);
				break;
			case 2:
			case 3:
				holder.notifyButton.setEnabled(true);
				holder.notifyButton.setVisibility(View.VISIBLE);
				holder.rewardButton.setVisibility(View.GONE);
				holder.deeplinkButton.setVisibility(View.GONE);
				holder.gotopicButton.setVisibility(View.GONE);
				break;
			case 4:
				holder.deeplinkButton.setEnabled(true);
				holder.deeplinkButton.setVisibility(View.VISIBLE);
				holder.notifyButton.setVisibility(View.GONE);
				holder.rewardButton.setVisibility(View.GONE);
				holder.gotopicButton.setVisibility(View.GONE);
				break;
			case 5:
				holder.notifyButton.setVisibility(View.GONE);
				holder.rewardButton.setVisibility(View.GONE);
				holder.deeplinkButton.setVisibility(View.GONE);
				holder.gotopicButton.setVisibility(View.VISIBLE);
				break;
			default:
				holder.notifyButton.setVisibility(View.GONE);
				holder.rewardButton.setVisibility(View.GONE);
				holder.deeplinkButton.setVisibility(View.GONE);
				holder.gotopicButton.setVisibility(View.GONE);
				break;
			}
		}
	}

	@Override
	public View getView(View cellView, boolean fromCache) {
		ViewHolder holder = null;
		if (cellView == null) {
			cellView = LayoutInflater.from(AppContext.getContext()).inflate(LayoutRes.MESSAGE_CELL, null);
			holder = createViewHolder(cellView);
			cellView.setTag(holder);
		} else {
			holder = (ViewHolder) cellView.getTag();
		}
		prepareView();
		bindData(holder, fromCache);
		bindClickListeners(holder);
		return cellView;
	}

	/**
	 * Reward maps to 1, notification to 2 only when deeplink is non-empty, invite to 3, deeplink
	 * to 4 and gotopic to 5; anything else, including a notification without a deeplink or a null
	 * type, is 0.
	 */
	private int getViewType() {
		int type = 0;
		// by type
		if ("reward".equals(model.type)) {
			type = 1;
		} else if ("notification".equals(model.type)) {
			// by deeplink
			if(!TextUtils.isEmpty(model.deeplink)){
				type =2;
			}
		}else if("invite".equals(model.type))
		{
			type=3;
		}else if("deeplink".equals(model.type)){
			type=4;
		}else if("gotopic".equals(model.type)){
			type=5;
		}
		return type;
	}

	private void markClaimed() {
		model.status = "2";
		// Status is set first, so the adapter refresh rebinds this row with the disabled, claimed
		// button.
		getAdapter().refresh();
	}

	@Override
	public void release() {
		model = null;
		// 置空
		super.release();
	}

	static class ViewHolder {
		ImageView icon;
		TextView titleView;
		TextView contentView;
		TextView timeView;
		TextView rewardButton;
		TextView notifyButton;
		TextView deeplinkButton;
		TextView expandButton;
		TextView gotopicButton;
		View rootView;
	}

	
	/**
	 * Example: the full-width 'Ａ' (65313) becomes 65313 - 65248 = 65, which is 'A'; characters
	 * outside that range, other than the full-width space, are kept as they are.
	 */
	public String toHalfWidth(String SBCcase) {  
		//全角字符返回，半角数字，字母等  
		char[] c = SBCcase.toCharArray();  
		for (int i = 0; i < c.length; i++) {   
			if (c[i]== 12288) //全角空格       
			{    
				//全角空格为12288，半角空格为32           
				c[i]= (char) 32;            
				continue;       
			}     
			// Both bounds are exclusive, so the range covers 65281 through 65374.
			if (c[i]> 65280 && c[i]< 65375)//其他全角字符  
			{      
				//除空格以外的全角字符与半角字符的关系是：相差 65248           
				c[i]=(char) (c[i] - 65248);        
			}  
		}   
		return new String(c);
	}  
	@Override
	public void handleAction(int eventId, int type, Object data) {
		// Only event 1 is handled; other ids are ignored.
		switch (eventId) {
		case 1:
			markClaimed();
			break;
		default:
			break;
		}
	}

}
