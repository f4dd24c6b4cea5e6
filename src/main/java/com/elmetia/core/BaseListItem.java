package com.elmetia.core;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.elmetia.core.panel.FeedPage;
import com.elmetia.image.ImageViewLoader;

/**
 * A row of a list shown through an ItemAdapter: it makes its view from its model, sends the
 * user's actions on it to its page, and hears of changes through handleAction.
 */
public abstract class BaseListItem {
	/** The loader of the row's image, released with the row. */
	protected ImageViewLoader imageLoader;
	protected boolean bound;
	private FeedPage page;
	private ItemAdapter adapter;

	/** The row's view, made or rebound from convertView; scrolling rows load no images. */
	public abstract View getView(View convertView, boolean scrolling);

	public abstract FeedModel getModel();

	public void setPage(FeedPage page) {
		this.page = page;
	}

	public void setAdapter(ItemAdapter adapter) {
		this.adapter = adapter;
	}

	public ItemAdapter getAdapter() {
		return adapter;
	}

	/** The row's key: its model's id. */
	public String getKey() {
		FeedModel model = getModel();
		// A missing model gives a null key, which indexOf never matches.
		return model == null ? null : model.getId();
	}

	/** Sends the user's action on the row, with its data, to the page. */
	public void dispatchEvent(int action, Object data) {
		if (page != null) {
			// Actions on a row with no page are dropped.
			page.onItemAction(this, action, data);
		}
	}

	/** A change for the row, with the code, argument and data its page and it agree on. */
	public void handleAction(int code, int arg, Object data) {
	}

	/** Called before the row binds its view; rows that need it override it. */
	protected void prepareView() {
	}

	protected Drawable getDrawable(int id) {
		// This needs AppContext.init first, since the context it uses is null before that.
		return AppContext.getContext().getResources().getDrawable(id);
	}

	/** Whether the row is still in a list. */
	public boolean isAvailable() {
		// This is true from setAdapter until release. Rows added to a page's list without the
		// adapter's methods report false.
		return adapter != null;
	}

	public void release() {
		if (imageLoader != null) {
			imageLoader.release();
			imageLoader = null;
		}
		// page is kept, so dispatchEvent still reaches the page after release.
		adapter = null;
	}
}
