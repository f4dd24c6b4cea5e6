package com.elmetia.widget;

import android.content.Context;
import android.view.View;

/**
 * Base of the community pages. The page builds its root view once (createRootView, then
 * onViewCreated) and is shown by a TabPager, which resumes, pauses and destroys it and hands it
 * the back key through onBackPressed.
 */
public abstract class BasePage {
	private final Context context;
	private View contentView;
	/**
	 * Set by TabPager.open before the page builds its view.
	 */
	TabPager tabPager;
	/**
	 * Starts true so that the first onResume or onAppear takes effect.
	 */
	private boolean inactive = true;
	private boolean destroyed;

	public BasePage(Context context) {
		this.context = context;
	}

	protected abstract View createRootView(Context context);

	protected void onViewCreated(Context context, View view) {
	}

	/**
	 * The page's root view, built on first use. A destroyed page builds none.
	 */
	public View getContentView() {
		// After onDestroy this gives the view built before, or null if none was built.
		if (contentView == null && !destroyed) {
			contentView = createRootView(context);
			onViewCreated(context, contentView);
		}
		return contentView;
	}

	/**
	 * The back key, given by the TabPager to its top page.
	 */
	public void onBackPressed(Context context) {
	}

	public void onResume(Context context) {
		inactive = false;
	}

	public void onPause(Context context) {
		inactive = true;
	}

	public void onDestroy(Context context) {
		inactive = true;
		destroyed = true;
	}

	/**
	 * Resumes the page when its window comes back into view.
	 */
	public void onAppear() {
		// A page is resumed only while inactive, never twice in a row and never once destroyed.
		if (inactive && !destroyed) {
			onResume(context);
		}
	}

	/**
	 * Pauses the page when its window leaves the screen.
	 */
	public void onDisappear() {
		// onDestroy sets inactive, so a destroyed page is not paused again.
		if (!inactive) {
			onPause(context);
		}
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public boolean isInactive() {
		return inactive;
	}

	public TabPager getTabPager() {
		return tabPager;
	}
}
