/*
 * Base for pages that show a paged list. bindAdapterView attaches a ScrollLoader to the list, and
 * its load-more callback runs onPrepareLoad and then the subclass's loadPageData. The subclass
 * reports results through onDataLoaded, which re-enables the loader, sets the footer text and
 * hands the response to the loader. A lazily created footer view shows status text and restarts
 * the loader when tapped. onRefreshed disables the loader until the next onDataLoaded.
 */
package com.elmetia.core.panel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elmetia.community.LikeListResponse;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.R;
import com.elmetia.ui.ScrollLoader;

import java.util.HashMap;

public abstract class ListPage extends LifeCyclePage
{
	
	public ListPage(Context context, Intent intent)
	{
		super(context, intent);
	}
	public ListPage(Context context, Intent intent, HashMap<String,Object> options){
		super(context, intent, options);
	}
	
	/**
	 * Each paging accessor falls back to 0, or does nothing, before bindAdapterView has run or
	 * after onDestroy.
	 */
	protected int getPageIndex(){
		return pager!=null?pager.getActiveState().getPageIndex():0;
	}
	
	protected long getPageTime(){
		return pager!=null?pager.getActiveState().getTime():0;
	}
	
	protected void resetPaging(){
		if(pager!=null)
			pager.getActiveState().reset();
	}
	
	/**
	 * Needs bindAdapterView to have run first, since pager is read without a check.
	 */
	protected ScrollLoader.PageState getPageInfo(){
		return pager.createState();
	}
	
	/**
	 * Created once and reused; its click handler restarts the loader only while the loader still
	 * exists.
	 */
	protected View getFooterView(){
		if(footerView == null){
			footerView = createFooterView();
			footerView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					if(pager != null){
						pager.restart();
					}
				}
			});
		}
		return footerView;
	}
	
	protected View createFooterView(){
		return ((Activity)getHostContext()).getLayoutInflater().inflate(R.layout.elmetia_pending_item, null);
	}
	
	protected void showErrorMessage(){
		Context context = getHostContext();
	     View footerView = getFooterView();
	     TextView textView = (TextView)footerView.findViewById(R.id.elmetia_pending_text);
	     String tip = context.getString(R.string.elmetia_footer_fail_to_load);
	     if(textView!=null)
	     	textView.setText(tip);
	}
	
	protected void showEmptyMessage(){
		Context context = getHostContext();
	     View footerView = getFooterView();
	     TextView textView = (TextView)footerView.findViewById(R.id.elmetia_pending_text);
	     String tip = context.getString(R.string.elmetia_footer_no_more_data);
	     if(textView!=null)
	     	textView.setText(tip);
	}
	
	protected ScrollLoader pager;
	protected boolean paging;
	private View footerView;
	
	protected abstract void loadPageData();
	protected abstract boolean showLoadMoreFooter();
	protected abstract boolean hideLoadMoreFooter();
	
	/**
	 * The paging flag only flips when the subclass allows it: set while more data remains if
	 * showLoadMoreFooter, cleared at the end if hideLoadMoreFooter.
	 */
	protected void bindAdapterView(AdapterView elementView){
		ScrollLoader.Callback callback = new ScrollLoader.Callback(){

			@Override
			public void onLoadMore() {
				refreshPage();
			}

			@Override
			public void onReachedEndChanged(boolean reachedEnd) {
				if(!reachedEnd){
					if(!paging && showLoadMoreFooter()){
						paging = true;
					}
				}else{
					if(paging && hideLoadMoreFooter()){
						paging = false;
					}
				}
			}};
		pager = new ScrollLoader(elementView,callback);
	}
	
	protected void onPrepareLoad(){
		
	}
	
	/**
	 * The paging argument shadows the field. With paging true the footer shows the no-more-data
	 * text. Otherwise, for example at page index 0, hasNoItems(0) is true, so the footer shows the
	 * fail-to-load text and markHasMore receives true. In every case the response and count then
	 * go to the loader.
	 */
	protected void onDataLoaded(LikeListResponse response, boolean paging, int count){
		if(pager != null)
			pager.setEnabled(true);
		
		if(paging){
			showEmptyMessage();
		}else{
			if(hasNoItems(getPageIndex())){
				showErrorMessage();
			}
			if(pager!=null)
				pager.markHasMore(paging==false);
		}
		if(pager != null){
			pager.onPageLoaded(response, count);
		}
	}
	
	protected boolean hasNoItems(int count){
		return count<=0;
	}

	@Override
	public void onDestroy(Context context) {
		// Releases the loader and drops the footer's click handler before the base page is
		// destroyed, so later paging calls see a null pager.
		if(pager!=null){
			pager.release();
			pager = null;
		}
		
		if(footerView!=null){
			footerView.setOnClickListener(null);
			footerView=null;
		}
		
		super.onDestroy(context);
	}
	
	@Override
	public void onRefreshed() {
		if(pager!=null)
			pager.setEnabled(false);
	}
	

	/**
	 * Resets the active page state before loading, unlike refreshPage, which keeps the state and
	 * runs onPrepareLoad first.
	 */
	protected void reloadPage(){
		if(pager != null){
			pager.getActiveState().reset();
		}
		loadPageData();
	}
	
	protected void refreshPage(){
		onPrepareLoad();
		loadPageData();
	}
	
}
