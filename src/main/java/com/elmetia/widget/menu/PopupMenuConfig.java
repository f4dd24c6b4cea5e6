package com.elmetia.widget.menu;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Menu;

/**
 * What an ActionMenu shows and how: the menu, the layouts and ids of its rows and dividers, the
 * checked row and its mark, and whether a touch outside closes it.
 */
public class PopupMenuConfig {
	public Menu menu;
	public int itemLayoutId;
	public int listGroupId;
	public int itemNameId;
	/**
	 * The default -1 marks no row. The index counts all menu items, hidden ones too.
	 */
	public int checkedIndex = -1;
	public Drawable checkDrawable;
	public boolean dismissOnTouch = true;
	public Rect boundsRect;
	public final Divider divider = new Divider();

	public static class Divider {
		public int layoutId;
		public int paddingLeftId;
		public int paddingRightId;
		/**
		 * In pixels; set on each inflated divider's layout params.
		 */
		public int height;
	}
}
