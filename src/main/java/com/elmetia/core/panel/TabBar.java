/*
 * Keeps an ordered list of TabItems and, once a container is set, their views. selectItem marks
 * the chosen item active and every other item inactive, then notifies the chosen one of the click.
 * updateLayout sizes the container and splits its length evenly among the tab views.
 */
package com.elmetia.core.panel;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elmetia.core.AppContext;

import java.util.ArrayList;

public class TabBar
{

	private ViewGroup container;
	private ArrayList<TabItem> items;

	public TabBar()
	{
		super();
		items = new ArrayList<TabItem>();
	}

	public synchronized void deselectAll()
	{
		if (items == null || items.isEmpty())
		{
			return;
		}
		for (TabItem item : items)
		{
			item.setActive(false);
		}
	}

	public synchronized void selectById(int tabId)
	{
		TabItem item = findItemById(tabId);
		if (item != null)
		{
			selectItem(item);
		}
	}

	// Splits the dialog height (landscape) or width (portrait) evenly among the tabs
	public void updateLayout(Context context)
	{
		Resources resources = AppContext.getContext().getResources();
		boolean land = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		int width = 0;
		
		if (container != null)
		{
			ViewGroup.LayoutParams params = container.getLayoutParams();
			if (land)
			{
				params.height = PageUtils.getDialogHeight();
			}
			else
			{
				params.width = PageUtils.getDialogWidth();
			}
			container.setLayoutParams(params);
		}

		Resources res = context.getResources();
		// For example, a length of 1000 with 3 tabs gives each tab 333 pixels, and the remaining
		// pixel is not assigned.
		width = land ? PageUtils.getDialogHeight() : PageUtils.getDialogWidth();
		
		int size = items.size();
		if ( size > 0 )
		{
			int w = width / size;

			for (TabItem item : items)
			{
				View child = item.getView();
				// Tab views must sit in a LinearLayout container, since their layout params are
				// cast to that type.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
				if (land)
				{
					params.height = w;
				}
				else
				{
					params.width = w;
				}
				child.setLayoutParams(params);
			}
		}
	}

	public void setContainer(ViewGroup container)
	{
		this.container = container;
	}

	/**
	 * Null items and items already present are ignored; an item added before setContainer is not
	 * attached to any container.
	 */
	public synchronized void addItem(TabItem item)
	{
		if (item == null)
		{
			return;
		}
		if (!items.contains(item))
		{
			// The back reference lets the item route its own clicks through selectItem.
			item.group = this;
			items.add(item);
			if (container != null)
			{
				container.addView(item.getView());
			}
		}
	}

	public TabItem findItemById(int tabId)
	{
		if (items != null)
		{
			for (TabItem tabItem : items)
			{
				if (tabItem.getTabId() == tabId)
					return tabItem;
			}
		}
		return null;
	}
	
	/**
	 * Releases each item's view listener and callback before emptying the list.
	 */
	public void clearItems(){
		for(TabItem item:items){
			item.release();
		}
		items.clear();
	}

	/**
	 * Deactivating every other item pauses its callback even if it was not active; notifyClick
	 * runs last, after all states are set.
	 */
	public synchronized void selectItem(TabItem item)
	{
		for (TabItem child : items)
		{
			child.setActive(item == child);
		}
		item.notifyClick();
	}

}
