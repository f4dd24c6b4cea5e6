/*
 * Draws count dots of equal size, each half the view's height, in a horizontally centred row. Each
 * setter only stores its value and asks for a redraw.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one a page, centred in the view; the current page's dot uses the active drawable.
 */
public class PageIndicator extends View {
	private int count;
	private int currentPage;
	private int dotSpacing;
	private Drawable dot;
	private Drawable activeDot;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCount(int count) {
		this.count = count;
		invalidate();
	}

	public void setCurrentPage(int page) {
		currentPage = page;
		invalidate();
	}

	public void setDotSpacing(int spacing) {
		dotSpacing = spacing;
		invalidate();
	}

	public void setDotDrawable(int drawableId) {
		dot = getResources().getDrawable(drawableId);
		invalidate();
	}

	public void setActiveDrawable(int drawableId) {
		activeDot = getResources().getDrawable(drawableId);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int size = getHeight() / 2;
		// Example: a view 200 wide and 20 high with three dots 10 apart gives dots of size 10 at x
		// 75, 95 and 115, with y 5.
		int x = (getWidth() - count * size - (count - 1) * dotSpacing) / 2;
		int y = (getHeight() - size) / 2;
		for (int i = 0; i < count; i++) {
			Drawable d = i == currentPage ? activeDot : dot;
			// A dot whose drawable is not set is skipped but keeps its space.
			if (d != null) {
				d.setBounds(x, y, x + size, y + size);
				d.draw(canvas);
			}
			x += size + dotSpacing;
		}
	}
}
