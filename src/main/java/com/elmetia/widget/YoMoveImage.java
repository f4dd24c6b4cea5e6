package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image the user can drag once it is interactive. Released after a drag of more than a
 * quarter of its height it is swiped away and the dismiss listener runs; otherwise it moves back.
 */
public class YoMoveImage extends ImageView {

	public interface OnDismissListener {
		void onDismiss();
	}

	private boolean interactive;
	private OnDismissListener dismissListener;
	private float downX;
	private float downY;

	public YoMoveImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Until setInteractive(true), touches get the ImageView's own handling and the image does
		// not move.
		if (!interactive) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Raw screen coordinates, because the view's own coordinates shift as it is
				// translated under the finger.
				downX = event.getRawX();
				downY = event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				setTranslationX(event.getRawX() - downX);
				setTranslationY(event.getRawY() - downY);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Only the vertical offset decides: with a height of 400 px, more than 100 px up
				// or down dismisses. CANCEL counts as a release, and without a listener the image
				// always moves back.
				if (Math.abs(getTranslationY()) > getHeight() / 4f && dismissListener != null) {
					dismissListener.onDismiss();
				} else {
					animate().translationX(0).translationY(0).start();
				}
				break;
		}
		// Every event is consumed while interactive, so MOVE and UP keep arriving after DOWN.
		return true;
	}
}
