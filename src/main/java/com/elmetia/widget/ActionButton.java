package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.elmetia.res.R;

/**
 * A count button (like, share, comment, rating) over a given view: its icon and count shown in a
 * text view (the view itself, or one added to it), drawn in the theme colour while on.
 */
public class ActionButton {
	private final View view;
	private final TextView text;

	public ActionButton(Context context, View view) {
		this.view = view;
		if (view instanceof TextView) {
			text = (TextView) view;
		} else {
			// A view that is not a TextView must be a ViewGroup, or this cast throws.
			text = new TextView(context);
			((ViewGroup) view).addView(text);
		}
		// The button starts in the off colour, the same as setState with on false.
		text.setTextColor(context.getResources().getColor(R.color.TEXT_NORMAL));
	}

	public View getView() {
		return view;
	}

	public void setIcon(int drawableId) {
		// The icon goes left of the count. An id of 0 removes it.
		text.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
	}

	public void setCount(int count) {
		text.setText(String.valueOf(count));
	}

	/**
	 * Turns the button on or off, with a short pulse when animate is set.
	 */
	public void setState(Context context, boolean on, boolean animate) {
		// The selected state lets selector drawables on the view show on or off.
		view.setSelected(on);
		text.setTextColor(context.getResources().getColor(on ? R.color.kt_theme_color : R.color.TEXT_NORMAL));
		if (animate) {
			view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.lanvotec_icon_scale));
		}
	}
}
