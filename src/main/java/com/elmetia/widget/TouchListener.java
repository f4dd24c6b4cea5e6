package com.elmetia.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback for a clickable view: dimmed while touched. The touch is not consumed, so the
 * view's click listener still runs.
 */
public class TouchListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			// Only DOWN dims. UP and CANCEL both restore, so a touch taken over by a scrolling
			// parent does not leave the view dimmed.
			case MotionEvent.ACTION_DOWN:
				v.setAlpha(0.5f);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setAlpha(1f);
				break;
		}
		// Returning false leaves the event to the view, so its own click handling still runs.
		return false;
	}
}
