/*
 * Places the clear drawable at the end of the field and treats any touch inside its strip as a
 * press on it. Such touches are consumed there, so the text field never sees them.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.elmetia.res.R;

/**
 * A text field with a clear control at its end: a tap on it empties the text and tells the close
 * listener.
 */
public class KTClearableEditText extends EditText {

	public interface OnCloseListener {
		void onClose(KTClearableEditText editText);
	}

	private OnCloseListener closeListener;

	public KTClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCompoundDrawablesWithIntrinsicBounds(null, null,
				context.getResources().getDrawable(R.drawable.lanvotec_clear_input_button), null);
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Drawable clear = getCompoundDrawables()[2];
		// Index 2 is the right-hand drawable. Its strip is the drawable's width plus the right
		// padding: in a 300-wide field with 10 padding and a 24-wide icon, touches at x 266 or
		// more hit it. The text is cleared only on release.
		if (clear != null && event.getX() >= getWidth() - getPaddingRight() - clear.getIntrinsicWidth()) {
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				setText("");
				if (closeListener != null) {
					closeListener.onClose(this);
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
