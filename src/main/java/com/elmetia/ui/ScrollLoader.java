/*
 * Triggers page-by-page loading when a list or gallery scrolls near its end, and reports scroll
 * direction changes. A scroll or selection listener calls loadMore, which asks the Callback for
 * more only when canLoadMore allows it. The caller must then report each result through
 * onPageLoaded, which advances the active PageState, detects the last page and clears the loading
 * flag. markHasMore(true) must be called before any load, because a new PageState starts with
 * hasMore false.
 */
package com.elmetia.ui;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.community.LikeListResponse;

public class ScrollLoader {
	
	public static interface Callback {
		void onLoadMore();
		void onReachedEndChanged(boolean reachedEnd);
	}
	
	/**
	 * Paging state: page index, server time of the last page, and flags that decide whether
	 * another load is allowed.
	 */
	public class PageState {
		private int pageIndex = 0;
		private long time;
		
		private boolean finished;
		private boolean dirty;
		private boolean hasMore;
		
		/**
		 * Used to prevent duplicated loading
		 */
		private long lastTime;
		
		private void setTime(long val) {
			time = val;
		}
		
		private void incrementPage() {
			pageIndex ++;
		}
		
		private void markFinished() {
			finished = true;
		}
		
		private void stampLastTime() {
			lastTime = System.currentTimeMillis();
		}
		
		/**
		 * True within 1000 ms of stampLastTime, which runs only after a failed load, so a retry is
		 * held back for a second.
		 */
		private boolean isRecentlyLoaded() {
			return System.currentTimeMillis() - lastTime < 1000;
		}
		
		public int getPageIndex() {
			return pageIndex;
		}
		
		public long getTime() {
			return time;
		}
		
		/**
		 * Clears the index, time and finished flag only; hasMore, dirty and lastTime keep their
		 * values.
		 */
		public void reset() {
			pageIndex = 0;
			time = 0;
			finished = false;
		}
	}
	
	private AdapterView listView;

	private boolean scrolling;
	
	private Callback listener;
	
	private boolean loading;
	
	private PageState primary;
	private PageState active;
	
	private boolean enabled = true;
	
	public ScrollLoader(AdapterView listView, Callback listener) {
		this.listView = listView;
		this.listener = listener;
		
		initialize();
	}
	
	/**
	 * Passes the flag to the adapter only when it changes, so repeated scroll events do not
	 * re-notify it.
	 */
	private void setScrolling(AbsListView view, boolean val) {
		if (scrolling != val) {
			scrolling = val;
			
			ItemAdapter adapter = ItemAdapter.from(view);
			if (adapter != null)
				adapter.setScrolling(scrolling);
		}
	}

	private int lastFirstVisible = 0;
	private int lastTop = 0;
	private boolean lastScrollUp = false;
	boolean scrollingUp = false;
    

	private void postScrollEvent(boolean up) {
		if (up) {
			NotificationCenter.postNotification(new Notification("kt.scrollup"));
		} else {
			NotificationCenter.postNotification(new Notification("kt.scrolldown"));
		}
	}
	
	private synchronized void setLoading(boolean val) {
		loading = val;
	}
	
	private void initialize() {
		primary = new PageState();
		active = primary;
		
		attachScrollListener();
	}
	
	private void attachScrollListener() {
		if (listener != null) {
			
			// A gallery keeps any existing selection listener by calling it first from the
			// wrapper.
			if (listView instanceof Gallery) {
				Gallery gallery = (Gallery)listView;
				
				final AdapterView.OnItemSelectedListener original = gallery.getOnItemSelectedListener();
				gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						if (original != null) {
							original.onItemSelected(parent, view, position, id);
						}
				    	int count = gallery.getCount();
				    	int visibleItemCount = 3;
				    	// Loads when the selection is within 3 of the end: with 10 items,
				    	// selecting position 7 gives 3 and loads.
				    	if (count - position <=  visibleItemCount) {
				           	// Called when we detect the scrollable
				    		// view has hit the bottom.
				    		loadMore();
				    	}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						if (original != null) {
							original.onNothingSelected(parent);
						}
					}
				});
				
			} else if (listView instanceof AbsListView) {
				((AbsListView)listView).setOnScrollListener(new AbsListView.OnScrollListener() {
		            
		            @Override
		            public void onScrollStateChanged(AbsListView view, int scrollState) {
		            	switch(scrollState) {
		            	// When scrolling stops the adapter is told and refreshed so rows can
		            	// redraw at rest.
		            	case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
		            		setScrolling(view, false);
		            		
		            		ItemAdapter adapter = ItemAdapter.from(view);
		            		if (adapter != null)
		            			adapter.refresh();
		            		break;
		            	case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		            		setScrolling(view, true);
		            		PageUtils.clearChildFocus(view);
		            		break;
		            		
		            	// Fling marks scrolling and falls through to the default break.
		            	case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
		            		setScrolling(view, true);
		            	default:
		            		break;
		               }
		            }
		            
		            @Override
		            public void onScroll(AbsListView view, int firstVisibleItem,
		                  int visibleItemCount, int totalItemCount) {
		            	int threshold = 2;
		            	// Loads when fewer than 2 items remain below the visible ones and the list
		            	// has more than 2 items: 20 items, first 15, 4 visible leaves 1, so it
		            	// loads.
		            	if(totalItemCount > 2 && (totalItemCount -  (firstVisibleItem + visibleItemCount) < threshold)) {
		            	    // Called when we detect the scrollable
		            		// view has hit the bottom.
		            		loadMore();
		            	}
		            		if(listView.getChildCount() > 0) {
								View firstView = view.getChildAt(0);
								int location[] = new int[2];
								firstView.getLocationOnScreen(location);
								// Direction comes from the first visible index when it changes,
								// and otherwise from the first child's screen y; a smaller y means
								// scrollingUp.
								if(firstVisibleItem != lastFirstVisible) {

									if(firstVisibleItem > lastFirstVisible){
										scrollingUp = true;
									} else {
										scrollingUp = false;
									}
									lastFirstVisible = firstVisibleItem;
									lastTop = location[1];
								} else {
									if(lastTop > location[1]){
										//newTop is higher, means up
										scrollingUp = true;
									} else if(lastTop < location[1]){
										//newTop is lower, means down
										scrollingUp = false;
									} 
									lastTop = location[1];
								}
								// At the top the direction is forced to down, so the scroll-down
								// notification goes out.
								if(firstVisibleItem == 0) {
									//at top, send ui scrolldown event
									scrollingUp = false;
								}
								
								// A notification is posted only when the direction flips, not on
								// every scroll event.
								if(lastScrollUp != scrollingUp) {
									lastScrollUp = scrollingUp;
									postScrollEvent(scrollingUp);
								}
							}
		            }
		         });
			}
		}
	}
	
	/**
	 * The loading flag is set before the callback, so a scroll event fired during the callback
	 * cannot start a second load.
	 */
	private void loadMore() {
    	if (canLoadMore()) {
    		setLoading(true);
    		if (listener != null) {
    			listener.onLoadMore();
    		}
    	}
	}
	
	
	public void release() {
		if (listView instanceof AbsListView) {
			((AbsListView)listView).setOnScrollListener(null);
		}
		listView = null;
		primary = null;
		listener = null;
		active = null;
	}
	
	/**
	 * Must be called after each onLoadMore, since only this clears the loading flag. A null
	 * response counts as a failure and only starts the one-second retry hold.
	 */
	public void onPageLoaded(LikeListResponse response, int pageSize) {
	
		if (response != null) {
			active.incrementPage();
			active.setTime(response.getTime());
			active.dirty =false;
			int total = response.getTotal();
			int nextPage = response.getNext();
			//reach the end
			if(total == 0 || total < pageSize || nextPage == 0 || nextPage <= pageSize){
				active.markFinished();
			}
			if (listener != null)
				listener.onReachedEndChanged(total == 0 || total < pageSize || nextPage == 0 || nextPage <= pageSize);
        } else {    
        	active.stampLastTime();
        }
        
        setLoading(false);
	}
	
	public synchronized void setEnabled(boolean val) {
		enabled = val;
	}
	
	/**
	 * Marks that more pages can be loaded
	 */
	public void markHasMore(boolean val) {
		// A false value is ignored, so hasMore never goes from true back to false here.
		if (val) {
			active.hasMore = true;
			active.dirty = false;
		}
	}
	
	/**
	 * Every condition must hold: enabled, not loading, not finished, no failure in the last
	 * second, and hasMore set.
	 */
	public boolean canLoadMore() {
		return enabled && !loading && !active.finished && 
				!active.isRecentlyLoaded() && active.hasMore;
	}
	
	/**
	 * Still gated by canLoadMore, so it does nothing while loading or after the last page.
	 */
	public void restart() {
		active.dirty = false;
		loadMore();
	}
	
	public PageState getActiveState() {
		return active;
	}
	
	public PageState createState() {
		return new PageState();
	}
	
}
