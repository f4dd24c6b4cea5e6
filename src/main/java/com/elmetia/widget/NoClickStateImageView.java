package com.elmetia.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * An image inside a clickable row that keeps its look when the row is pressed.
 */
public class NoClickStateImageView extends ImageView {

	public NoClickStateImageView(Context context) {
		super(context);
	}

	/**
	 * Ignoring the call keeps a pressed row from passing its pressed look to the image.
	 */
	@Override
	public void setPressed(boolean pressed) {
	}
}
