/*
 * Shows every item of a ListAdapter as a child laid out left to right, and scrolls the row by
 * moving its own scroll offset, not the children. A data change rebuilds all children. Layout
 * places them and records the content width that clamp uses to bound each scroll. Touch handling
 * turns drags into scrolls, quick releases into flings run frame by frame in computeScroll, and
 * short taps into item clicks.
 */
package com.elmetia.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A list laid out in one row: the adapter's views side by side, scrolled and flung sideways, a tap
 * on an item reported to the item click listener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	/**
	 * Static, so it is shared by every list: setScrollable affects all of them, and a new touch on
	 * any list sets it back to true.
	 */
	private static boolean scrollable = true;

	private ListAdapter adapter;
	private final Scroller scroller;
	private final int touchSlop;
	private VelocityTracker velocity;
	private float downX;
	private float lastX;
	/**
	 * Sum of the children's widths from the last layout. Before the first layout it and the view
	 * width are both 0, so clamp holds every scroll at 0.
	 */
	private int contentWidth;
	private int selection;
	/**
	 * Set by setSelection and cleared only by a layout that finds the position among the children,
	 * so a position beyond the item count stays pending.
	 */
	private boolean scrollToSelection;

	/**
	 * Any change or invalidation of the adapter's data rebuilds every child.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			reset();
		}

		@Override
		public void onInvalidated() {
			reset();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Turned off, the lists stop scrolling until the next touch.
	 */
	public static void setScrollable(boolean enabled) {
		scrollable = enabled;
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unregistered so its later changes no longer rebuild this list.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		reset();
	}

	@Override
	public View getSelectedView() {
		// The child index equals the adapter position, since reset adds one child per item, in
		// order.
		return getChildAt(selection);
	}

	/**
	 * Scrolls the item at the position to the start of the row.
	 */
	@Override
	public void setSelection(int position) {
		selection = position;
		scrollToSelection = true;
		requestLayout();
	}

	private void reset() {
		removeAllViewsInLayout();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			// Each item gets a fresh view with no recycled view passed in. Items without layout
			// params default to their own width and the full height.
			View child = adapter.getView(i, null, this);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			// Added without a layout request for each child; the single requestLayout below covers
			// them all.
			addViewInLayout(child, -1, params, true);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Children get exactly the list's height less its vertical padding. A positive width in
		// their params is used exactly, while WRAP_CONTENT or MATCH_PARENT (both negative) leave
		// the width unspecified, so the child chooses it.
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getLayoutParams().width;
			child.measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		contentWidth = x - getPaddingLeft();
		if (scrollToSelection && selection < getChildCount()) {
			scrollToSelection = false;
			scrollTo(clamp(getChildAt(selection).getLeft() - getPaddingLeft()), 0);
		}
	}

	private int clamp(int scrollX) {
		// Largest scroll that keeps the content filling the view. For example, content 900 wide in
		// a 400-wide view with no padding gives 500, so 600 becomes 500 and -20 becomes 0. Content
		// narrower than the view gives a negative max, and every scroll becomes 0.
		int max = contentWidth - (getWidth() - getPaddingLeft() - getPaddingRight());
		return Math.max(0, Math.min(scrollX, max));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The touch is taken from the items once it moves sideways.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// The down is recorded here too, because a child that takes the touch keeps it from
			// onTouchEvent until the move is intercepted.
			startTouch(event);
		}
		return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop;
	}

	private void startTouch(MotionEvent event) {
		// Every new touch re-enables scrolling and stops a running fling.
		scrollable = true;
		scroller.forceFinished(true);
		downX = lastX = event.getX();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocity == null) {
			velocity = VelocityTracker.obtain();
		}
		velocity.addMovement(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(event);
				break;
			case MotionEvent.ACTION_MOVE:
				if (scrollable) {
					// The row scrolls opposite to the finger: a finger moving 30 pixels left adds
					// 30 to the scroll.
					scrollTo(clamp(getScrollX() + (int) (lastX - event.getX())), 0);
				}
				// lastX follows the finger even while scrolling is off, so turning scrolling back
				// on does not make the row jump.
				lastX = event.getX();
				break;
			case MotionEvent.ACTION_UP:
				// A release within the touch slop of the down point counts as a tap. Adding the
				// scroll turns the screen x into the children's layout coordinates.
				if (Math.abs(event.getX() - downX) <= touchSlop) {
					clickAt((int) event.getX() + getScrollX());
				} else if (scrollable) {
					velocity.computeCurrentVelocity(1000);
					// Velocity is in pixels per second and is negated for the same reason as
					// drags. clamp(Integer.MAX_VALUE) is the furthest scroll, so a fling stays
					// within the content.
					scroller.fling(getScrollX(), 0, (int) -velocity.getXVelocity(), 0, 0, clamp(Integer.MAX_VALUE), 0, 0);
					postInvalidate();
				}
				// fall through
			case MotionEvent.ACTION_CANCEL:
				// The tracker is released after each gesture and obtained again on the next event.
				velocity.recycle();
				velocity = null;
				break;
		}
		return true;
	}

	private void clickAt(int x) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// A tap on padding or beyond the last item matches no child and clicks nothing.
			if (x >= child.getLeft() && x < child.getRight()) {
				performItemClick(child, i, adapter.getItemId(i));
				return;
			}
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			// A fling still running after scrolling is turned off is stopped where it is.
			if (!scrollable) {
				scroller.forceFinished(true);
				return;
			}
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}
}
