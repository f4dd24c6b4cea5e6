package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The hot page's card gallery: a Gallery whose item spacing is given in pixels as a float.
 */
public class YoGallery extends Gallery {

	public YoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Math.round gives an int, so this calls Gallery's int overload rather than itself: 7.5
	 * becomes 8 and 7.4 becomes 7.
	 */
	public void setSpacing(float spacing) {
		setSpacing(Math.round(spacing));
	}
}
