/*
 * Shows one popup action menu at a time, held in a static field that each show replaces.
 * showPopupMenu builds a PopupMenuConfig from the params, inflates the menu resource when no Menu
 * is given and picks a width. It then turns the gravity into drop-down offsets and shifts them so
 * the menu stays inside a bounding rectangle. showPopupMenuForList fills anchor, offsets and
 * gravity for a list row first.
 */
package com.elmetia.core.panel;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.ViewUtils;
import com.elmetia.core.BaseListItem;
import com.elmetia.res.R;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.MenuPopup;
import com.elmetia.widget.menu.PopupMenuConfig;

public class PopupMenuUtil {

	/**
	 * Offsets and anchorRect are written back during showPopupMenu, so a reused instance carries
	 * the shifted values. A selectedIndex of -1 means no check mark, and mode 1 picks the icon
	 * item layout.
	 */
	public static class PopupMenuParams
	{
		public View anchor;
		public int offsetX;
		public int offsetY;
		public int gravity;
		public Rect anchorRect;
		public boolean fitWidth;
		public Menu menu;
		public int menuRes;
		public int selectedIndex=-1;
		public ActionMenu.MenuActionListener listener;
		public int mode = 0;
		public boolean dismissOnTouch = true;
	}
	
	public static void showPopupMenu( Activity activity, PopupMenuParams params )
	{
		Resources resources = activity.getResources();
		
		// Starts as the default width dimension and may be replaced below.
		float maxLen = resources.getDimensionPixelSize(R.dimen.elmetia_popup_window_width);
		
		PopupMenuConfig popupParams = new PopupMenuConfig();
		popupParams.itemLayoutId = params.mode==1?R.layout.elmetia_menu_icon:R.layout.elmetia_menu_item;
		popupParams.listGroupId = R.id.elmetia_menu_list_group;
		popupParams.divider.layoutId = R.layout.elmetia_menu_divider;
		popupParams.divider.paddingLeftId = R.id.elmetia_menu_divider_padding_left;
		popupParams.divider.paddingRightId = R.id.elmetia_menu_divider_padding_right;
		popupParams.divider.height= activity.getResources().getDimensionPixelSize(R.dimen.elmetia_popup_window_divider_height);
		popupParams.checkedIndex = -1;
		popupParams.itemNameId = R.id.elmetia_popup_item_name;
		popupParams.dismissOnTouch=params.dismissOnTouch;
		
		
		Menu menu = params.menu;
		if(menu == null){
			menu = new MenuPopup(activity);
			activity.getMenuInflater().inflate(params.menuRes, menu);
		}
		
		popupParams.menu = menu;
		if(params.selectedIndex!=-1){
			popupParams.checkedIndex=params.selectedIndex;
			popupParams.checkDrawable = activity.getResources().getDrawable(R.drawable.elmetia_popup_checkmark);
		}
		
		// Without a given rectangle, the visible area of the panel content view bounds the menu;
		// if that view is null, anchorRect stays null and the bounds step below is skipped.
		if(params.anchorRect== null){
			View parentView = PanelManager.getContentView();
			if(parentView!=null){
				params.anchorRect = new Rect();
				parentView.getGlobalVisibleRect(params.anchorRect);
			}
		}
		
		if(params.fitWidth){
			maxLen = params.anchorRect.width();
		}else{
		
			// Measures each title at 16dp text size, adds 28dp when the item has an icon and keeps
			// the widest. For example, at density 1 with titles 100px wide and 70px wide with an
			// icon (98px), max is 100, and the 54dp margin gives 154px.
			int count = menu.size();
			float max = 0;
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.LINEAR_TEXT_FLAG);
			p.setStyle(Paint.Style.FILL);
			p.setTextSize(ViewUtils.dpToPx(activity, 16));
			int iconWidth = ViewUtils.dpToPx(activity, 28f);
			Rect r = new Rect();
			for(int i=0;i<count;i++){
				MenuItem item = menu.getItem(i);
				String title = (String) item.getTitle();
				p.getTextBounds(title, 0, title.length(), r);
				float w = r.width();
				if(item.getIcon()!=null){
					w+=iconWidth;
				}
				if(max < w){
					max = w;
				}
			}
			
			max +=ViewUtils.dpToPx(activity, 54f);
			
			// When the default width is narrower than needed, width_max is tried and then
			// width_mid; the last one tried is kept.
			if(maxLen < max){
				maxLen = resources.getDimensionPixelSize(R.dimen.elmetia_popup_window_width_max);
			}
			
			if(maxLen < max){
				maxLen = resources.getDimensionPixelSize(R.dimen.elmetia_popup_window_width_mid);
			}
		}
		
		KTLog.d("","final maxLen="+(int)maxLen);
		
		popupParams.boundsRect = params.anchorRect;
		// Any open menu is closed without its dismiss callback before the new one replaces it.
		dismissPopupMenu();
		popupWindow = ActionMenu.create( activity, popupParams, (int)maxLen, ViewGroup.LayoutParams.WRAP_CONTENT, params.listener );
		
		popupWindow.setOnDismissListener( new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				// The window is captured before dismissPopupMenu clears the static field, so the
				// listener still receives it.
				ActionMenu dismissedWindow = popupWindow;
				dismissPopupMenu();
				params.listener.onDismiss(dismissedWindow);
			}
		} );
		
		View contentView = popupWindow.getContentView();
		contentView.measure( View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED );
		// The drop-down sits at the anchor's bottom-left plus these offsets. Padding is
		// compensated first, then RIGHT shifts the menu left by its width and CENTER_HORIZONTAL by
		// half of it.
		params.offsetX += contentView.getPaddingLeft();
		params.offsetY -= contentView.getPaddingBottom();
		if ((params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)
		{
			params.offsetX -= maxLen;
		}
		if ((params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL)
		{
			params.offsetX -= maxLen/2;
		}
		
		// Measured with unspecified specs, so this is the content's natural height; BOTTOM lifts
		// the menu by all of it, CENTER_VERTICAL by half.
		int menuHeight = contentView.getMeasuredHeight( );
		if ((params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
		{
			params.offsetY -= menuHeight;
		}
		if ((params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL)
		{
			params.offsetY -= menuHeight/2;
		}

		// Shift the offsets so the menu stays inside anchorRect
		if(params.anchorRect != null){
			// The menu box is rebuilt in screen coordinates from the anchor's visible rect. For
			// example, with anchor bottom 900, offsetY 0, height 200 and bounds bottom 1000,
			// bottom is 1100 and offsetY becomes -100. Top and left are checked after bottom and
			// right, so they win when the menu is larger than the bounds.
			Rect globalVisibleRect = new Rect();
			params.anchor.getGlobalVisibleRect(globalVisibleRect);
			float left = globalVisibleRect.left + params.offsetX;
			float right = globalVisibleRect.left + params.offsetX + maxLen;
			float top = globalVisibleRect.bottom + params.offsetY;
			float bottom = globalVisibleRect.bottom + params.offsetY + menuHeight;
			if(bottom > params.anchorRect.bottom)
				params.offsetY -= bottom-params.anchorRect.bottom;
			if(top<params.anchorRect.top)
				params.offsetY += params.anchorRect.top-top;
			if(right > params.anchorRect.right)
				params.offsetX -= right-params.anchorRect.right;
			if(left<params.anchorRect.left)
				params.offsetX += params.anchorRect.left-left;
		}
		
		// With clipping off, the window keeps the computed position even past the screen edges.
		popupWindow.setClippingEnabled(false);
		
		popupWindow.showAsDropDown(params.anchor, params.offsetX, params.offsetY);
	}
	
	/**
	 * Zero offsets count as unset: x defaults to the row width and y to minus half the row height.
	 * Gravity is forced to RIGHT, so the menu's right edge lands near the row's right edge and its
	 * top at the row's vertical middle.
	 */
	public static void showPopupMenuForList( Context context, ListView listView,
			BaseListItem listItem, PopupMenuParams params )
	{
		View view = PageUtils.findChildForItem(listView, listItem);
		
		params.anchor = view;
		if (params.offsetX==0)
		{
			params.offsetX = view.getWidth( );
		}
		if (params.offsetY==0)
		{
			params.offsetY = -view.getHeight( )/2;
		}
		params.gravity = Gravity.RIGHT;
		showPopupMenu((Activity)context, params  );
	}
	
	private static ActionMenu popupWindow;
	
	/**
	 * Clears the listener first, so closing from here never calls the caller's onDismiss; does
	 * nothing when no menu is open.
	 */
	public static void dismissPopupMenu()
	{
		if ( popupWindow!=null )
		{
			popupWindow.setOnDismissListener( null );
			if ( popupWindow.isShowing ( ) )
			{
				popupWindow.dismiss();
			}
			popupWindow = null;
		}
	}
}
