package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.elmetia.res.R;

/**
 * The pull-to-refresh strip over a list: an arrow that follows a downward pull. Released after a
 * long enough pull it turns into a spinner and calls the refresh listener; finishRefresh ends it.
 */
public class PullRefreshView extends FrameLayout {

	public interface OnRefreshListener {
		void onRefreshed();
	}

	private final View arrow;
	private final View progress;
	private OnRefreshListener refreshListener;
	private boolean refreshing;
	private float downY;

	public PullRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.lanvotec_pull_refreshview_head, this);
		arrow = findViewById(R.id.lanvotec_pull_refreshview_image);
		progress = findViewById(R.id.lanvotec_pull_refreshview_progress);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void finishRefresh() {
		refreshing = false;
		progress.setVisibility(View.GONE);
		arrow.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshing) {
			// The touch down is not consumed while refreshing, so the rest of that gesture is not
			// delivered here.
			return false;
		}
		// An upward pull counts as 0. On a down, this uses the old downY but is not read.
		float pull = Math.max(0, event.getY() - downY);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// The arrow moves half the pull, up to half the view height: with height 100, a
				// pull of 60 moves it 30, and a pull of 300 moves it 50.
				arrow.setTranslationY(Math.min(pull, getHeight()) / 2);
				// The arrow turns upwards once the pull is long enough to refresh.
				arrow.setRotation(pull > getHeight() ? 180 : 0);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				arrow.setTranslationY(0);
				arrow.setRotation(0);
				// Only an up, never a cancel, starts a refresh, and only after a pull longer than
				// the view's height.
				if (pull > getHeight() && event.getActionMasked() == MotionEvent.ACTION_UP) {
					// Set before the listener runs, so a finishRefresh called inside it ends the
					// refresh.
					refreshing = true;
					arrow.setVisibility(View.GONE);
					progress.setVisibility(View.VISIBLE);
					if (refreshListener != null) {
						refreshListener.onRefreshed();
					}
				}
				break;
		}
		// Every event is consumed, so the moves and the up keep arriving.
		return true;
	}
}
