package com.lanvotec.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * View helpers: dp conversion, the slide animations of floating buttons and releasing a view
 * tree's images.
 */
public class ViewUtils {

	public static int dpToPx(Context context, float dp) {
		// The +0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5, which is 5
		// px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Animation 14 slides a view up into its place from 240 px below; 15 slides it 240 px down,
	 * out of its place.
	 */
	public static Animation loadAnimation(int type) {
		// Any type other than 15 slides in. The offsets are pixels, not dp, and the view returns
		// to its place when the animation ends.
		Animation animation = type == 15 ? new TranslateAnimation(0, 0, 0, 240)
				: new TranslateAnimation(0, 0, 240, 0);
		animation.setDuration(300);
		return animation;
	}

	/** Drops the images of view and of every view inside it, so that their bitmaps can be freed. */
	public static void release(View view) {
		if (view == null) {
			return;
		}
		Drawable background = view.getBackground();
		if (background != null) {
			// Unhooking the callback lets the drawable stop referring to the view.
			background.setCallback(null);
		}
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Recurses through every nested child, depth first.
			for (int i = 0; i < group.getChildCount(); i++) {
				release(group.getChildAt(i));
			}
		}
	}
}
