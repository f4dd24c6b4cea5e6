package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A stack of pages shown one at a time in one view. open pushes a page over the top one, closing
 * the top page shows the one below again, and the back key goes to the top page. onClose runs
 * when the pager is closed or its last page has left.
 */
public class TabPager {
	private final FrameLayout view;
	private final ArrayList<BasePage> pages = new ArrayList<BasePage>();

	public TabPager(Context context) {
		view = new FrameLayout(context);
		// -1 is MATCH_PARENT both ways, so the pager fills its parent.
		view.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
	}

	public View getView() {
		return view;
	}

	/**
	 * Pushes the page; the page below is paused and hidden.
	 */
	public void open(Context context, BasePage page, Animation in, Animation out) {
		// A page sits in the stack at most once; a null or already open page is ignored.
		if (page == null || pages.contains(page)) {
			return;
		}
		BasePage top = getTopPage();
		// Set before getContentView, so createRootView and onViewCreated can reach the pager
		// through getTabPager.
		page.tabPager = this;
		pages.add(page);
		View pageView = page.getContentView();
		view.addView(pageView, new FrameLayout.LayoutParams(-1, -1));
		if (top != null) {
			// The old top is only hidden (GONE), not removed, so hideView can show it again.
			top.onPause(context);
			hide(top.getContentView(), out, false);
		}
		page.onResume(context);
		if (in != null) {
			pageView.startAnimation(in);
		}
	}

	/**
	 * Makes the page the only one, closing all pages shown before, as a tab does with its root page.
	 */
	public void showView(Context context, BasePage page, Animation in, Animation out) {
		// Showing the only page again does nothing; otherwise every page is destroyed first.
		if (pages.size() == 1 && pages.get(0) == page) {
			return;
		}
		removeAll(context, out);
		// No out animation: after removeAll there is no page below to hide.
		open(context, page, in, null);
	}

	/**
	 * Closes the page; when it was on top, the page below is shown and resumed.
	 */
	public void hideView(Context context, BasePage page, Animation in, Animation out) {
		if (!pages.contains(page)) {
			return;
		}
		// Taken before remove, which changes the top.
		boolean top = page == getTopPage();
		remove(context, page, out);
		BasePage below = getTopPage();
		// Closing a page under the top leaves the top as it is; only closing the top resumes the
		// page below.
		if (top && below != null) {
			View belowView = below.getContentView();
			belowView.setVisibility(View.VISIBLE);
			if (in != null) {
				belowView.startAnimation(in);
			}
			below.onResume(context);
		}
		// Runs after any last page leaves, also through show and close(Context, BasePage).
		if (pages.isEmpty()) {
			onClose(context);
		}
	}

	/**
	 * Closes the top page.
	 */
	public void show(Context context, Animation in, Animation out) {
		BasePage top = getTopPage();
		if (top != null) {
			hideView(context, top, in, out);
		}
	}

	public void close(Context context, BasePage page) {
		hideView(context, page, null, null);
	}

	/**
	 * Closes every page, then onClose.
	 */
	public void close(Context context) {
		// Unlike destroy, this calls onClose even when no page was open.
		destroy(context);
		onClose(context);
	}

	/**
	 * Hands the back key to the top page.
	 */
	public void onBack(Context context) {
		BasePage top = getTopPage();
		if (top != null) {
			top.onBackPressed(context);
		}
	}

	/**
	 * Destroys every page without calling onClose.
	 */
	public void destroy(Context context) {
		removeAll(context, null);
	}

	/**
	 * Called when the pager is closed or its last page has left.
	 */
	public void onClose(Context context) {
	}

	public BasePage getTopPage() {
		return pages.isEmpty() ? null : pages.get(pages.size() - 1);
	}

	public int getPageCount() {
		return pages.size();
	}

	private void removeAll(Context context, Animation out) {
		while (!pages.isEmpty()) {
			remove(context, getTopPage(), out);
			// Only the first page removed is animated; the rest go at once.
			out = null;
		}
	}

	private void remove(Context context, BasePage page, Animation out) {
		pages.remove(page);
		// Paused before onDestroy, which sets inactive and would make this check skip the pause.
		if (!page.isInactive()) {
			page.onPause(context);
		}
		// Taken before onDestroy, because a destroyed page builds no view.
		View pageView = page.getContentView();
		page.onDestroy(context);
		hide(pageView, out, true);
	}

	private void hide(final View pageView, Animation anim, final boolean remove) {
		if (anim == null) {
			if (remove) {
				view.removeView(pageView);
			} else {
				pageView.setVisibility(View.GONE);
			}
			return;
		}
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Posted: a view cannot be removed while its parent is drawing it.
				view.post(new Runnable() {
					@Override
					public void run() {
						// Runs again with no animation to remove or hide the view for good.
						hide(pageView, null, remove);
					}
				});
			}
		});
		pageView.startAnimation(anim);
	}
}
