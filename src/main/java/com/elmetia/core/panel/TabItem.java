/*
 * A single tab button whose view is inflated on construction and whose callback follows the tab's
 * state. The callback starts on a click notification, resumes when the tab is activated, pauses
 * when it is deactivated and is cancelled on release. A click on an unselected tab goes to the
 * owning TabBar, which handles selection for the whole group.
 */
package com.elmetia.core.panel;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.AppContext;
import com.elmetia.res.R;

public class TabItem implements View.OnClickListener
{
	TabBar group;
	private int iconRes;
	private View rootView;
	private int tabId;
	
	private LifecycleObserver callback;
	
    boolean selected;
	
	/**
	 * AppContext.getContext() must be an Activity, since the view is inflated at once from its
	 * inflater.
	 */
	public TabItem(int iconRes, LifecycleObserver listener){
		this.iconRes = iconRes;
		this.callback = listener;
		createView();
	}
	
	protected void onBeforeSelect(){
		
	}
	
	public void setTabId(int tabId){
		this.tabId = tabId;
		if(rootView!=null){
			rootView.setId(tabId);
		}
	}
	
	public void setBadgeVisible(boolean visible){
		// The badge flag is stored in selected, which setActive and isSelected do not read.
		this.selected = visible;
		if(rootView!=null){
			rootView.findViewById(R.id.elmetia_tab_notification).setVisibility(visible?View.VISIBLE:View.GONE);
		}
	}
	
	void setActive(boolean active){
		
		// onBeforeSelect runs only when the view is not already selected, or there is no view, so
		// reactivating an active tab skips it.
		if(active){
			if(rootView==null || !rootView.isSelected())
				onBeforeSelect();
		}
		
		if(rootView!=null){
			rootView.setSelected(active);
		}
		
		if(callback!=null){
			if(active)
				callback.resume();
			else
				callback.pause();
		}
	}
	
	public void notifyClick(){
		if(callback!=null)
			callback.start();
	}
	
	View createView(){
		if(rootView==null){
			rootView = ((Activity)AppContext.getContext()).getLayoutInflater().inflate(R.layout.elmetia_tab_item, null);
			if(iconRes!=0){
				((ImageView)rootView.findViewById(R.id.elmetia_tab_icon)).setImageResource(iconRes);
			}
			rootView.setOnClickListener(this);
		}
		return rootView;
	}
	
	View getView(){
		return rootView;
	}
	
	public ImageView getIconView(){
		return rootView!=null?(ImageView)rootView.findViewById(R.id.elmetia_tab_icon):null;
	}
	

	public void release(){
		if(rootView!=null){
			rootView.setOnClickListener(null);
			rootView=null;
		}
		if(callback!=null){
			callback.cancel();
			callback = null;
		}
		this.group = null;
	}

	/**
	 * Reads the view's state, so it needs the view that release clears.
	 */
	public boolean isSelected(){
		return rootView.isSelected();
	}
	
	public int getTabId(){
		return tabId;
	}
	
	@Override
	public void onClick(View v) {
		// Clicks on an already selected tab, or on a tab with no group, are ignored.
		if(v==rootView && !isSelected()){
			if(group!=null)
				group.selectItem(this);
		}
	}
	
}
