/*
 * Lays out the adapter's pages side by side, each as wide as the pager. onLayout places each child
 * at the position positionOf finds for it. Touches are intercepted once they move past the slop,
 * and onTouchEvent then drags the scroll and, on release, starts the Scroller toward a target
 * page, which computeScroll steps each frame. The listener hears of a new page or scroll state
 * only when the value really changes.
 */
package com.elmetia.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages side by side, one filling the view at a time: a sideways drag moves them and, on release,
 * settles on the nearest page (or the next one after a fling), telling the page change listener.
 */
public class ViewPager extends ViewGroup {

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	private static final int SCROLL_STATE_IDLE = 0;
	private static final int SCROLL_STATE_DRAGGING = 1;
	private static final int SCROLL_STATE_SETTLING = 2;

	private PagerAdapter adapter;
	/**
	 * Key objects from instantiateItem, indexed by position; their count bounds scrolling.
	 */
	private Object[] items = new Object[0];
	private int currentItem;
	private OnPageChangeListener listener;
	private final Scroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private VelocityTracker velocity;
	/**
	 * downX is where the touch began, for the slop and fling checks; lastX is the previous move,
	 * for each drag step.
	 */
	private float downX;
	private float lastX;
	private int scrollState = SCROLL_STATE_IDLE;

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
	}

	/**
	 * Replaces the pages: the old ones are destroyed and every page of the adapter is instantiated.
	 */
	public void setAdapter(PagerAdapter adapter) {
		// Runs only after an earlier adapter filled items, so this.adapter is still the old
		// adapter here.
		for (int i = 0; i < items.length; i++) {
			this.adapter.destroyItem(this, i, items[i]);
		}
		this.adapter = adapter;
		items = new Object[adapter == null ? 0 : adapter.getCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = adapter.instantiateItem(this, i);
		}
		currentItem = 0;
		scrollTo(0, 0);
		requestLayout();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the page at once.
	 */
	public void setCurrentItem(int item) {
		scroller.forceFinished(true);
		setScrollState(SCROLL_STATE_IDLE);
		// Before layout the width is 0 and this scrolls to 0; onLayout then moves to currentItem
		// once the width is known.
		scrollTo(item * getWidth(), 0);
		selectItem(item);
	}

	private void selectItem(int item) {
		if (item != currentItem) {
			currentItem = item;
			if (listener != null) {
				listener.onPageSelected(item);
			}
		}
	}

	private void setScrollState(int state) {
		if (state != scrollState) {
			scrollState = state;
			if (listener != null) {
				listener.onPageScrollStateChanged(state);
			}
		}
	}

	private int positionOf(View child) {
		for (int i = 0; i < items.length; i++) {
			if (adapter.isViewFromObject(child, items[i])) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the size it is given and measures every child to exactly that size, so each page
		// fills the pager.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int left = positionOf(child) * width;
			child.layout(left, 0, left + width, b - t);
		}
		// Only when no settle animation runs, so a layout pass does not cut it short.
		if (scroller.isFinished()) {
			scrollTo(currentItem * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The touch is taken from the page once it moves sideways.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Recorded here too, because once a move is intercepted onTouchEvent never gets that
			// gesture's ACTION_DOWN.
			downX = lastX = event.getX();
			scroller.forceFinished(true);
		}
		return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocity == null) {
			velocity = VelocityTracker.obtain();
		}
		velocity.addMovement(event);
		int width = getWidth();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getX();
				scroller.forceFinished(true);
				break;
			case MotionEvent.ACTION_MOVE:
				setScrollState(SCROLL_STATE_DRAGGING);
				// Moving the finger left raises scrollX; for example, lastX going from 500 to 450
				// adds 50 pixels.
				int x = getScrollX() + (int) (lastX - event.getX());
				// Clamped between the first and last page; with no pages the upper limit is
				// negative and the max keeps the scroll at 0.
				scrollTo(Math.max(0, Math.min(x, (items.length - 1) * width)), 0);
				lastX = event.getX();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				velocity.computeCurrentVelocity(1000);
				float speed = velocity.getXVelocity();
				// Without a fling, this is the nearest page: width 1000 and scrollX 1300 give 1.
				int target = Math.round(getScrollX() / (float) width);
				if (Math.abs(speed) > minFlingVelocity && Math.abs(event.getX() - downX) > touchSlop) {
					// A fling past the slop picks the page in its direction: at scrollX 1300, a
					// negative (leftward) speed gives 2 and a positive speed gives 1.
					target = getScrollX() / width + (speed < 0 ? 1 : 0);
				}
				target = Math.max(0, Math.min(target, items.length - 1));
				velocity.recycle();
				velocity = null;
				setScrollState(SCROLL_STATE_SETTLING);
				scroller.startScroll(getScrollX(), 0, target * width - getScrollX(), 0);
				invalidate();
				// currentItem changes at release, before the settle animation ends.
				selectItem(target);
				break;
		}
		return true;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int width = getWidth();
		if (listener != null && width > 0) {
			// For example, width 1000 and scrollX 1300 report page 1, offset 0.3 and 300 pixels.
			listener.onPageScrolled(l / width, (l % width) / (float) width, l % width);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		} else if (scrollState == SCROLL_STATE_SETTLING) {
			setScrollState(SCROLL_STATE_IDLE);
		}
	}
}
