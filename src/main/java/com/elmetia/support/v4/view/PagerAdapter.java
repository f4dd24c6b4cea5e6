package com.elmetia.support.v4.view;

import android.view.View;

/**
 * Supplies the pages of a ViewPager: instantiateItem adds the page at a position to the pager and
 * returns its key object, destroyItem takes it away again.
 */
public abstract class PagerAdapter {
	/**
	 * Returned by default: the adapter reports a page as staying where it is.
	 */
	public static final int POSITION_UNCHANGED = -1;

	public abstract int getCount();

	public abstract Object instantiateItem(View container, int position);

	public abstract void destroyItem(View container, int position, Object object);

	/**
	 * Tells whether a child view is the page behind a key object from instantiateItem.
	 */
	public abstract boolean isViewFromObject(View view, Object object);

	public int getItemPosition(Object object) {
		return POSITION_UNCHANGED;
	}
}
