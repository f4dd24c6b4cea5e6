/*
 * Shows a plain text row in the normal text colour; tapping the row dispatches event 2 with the
 * text. getView inflates the layout on first use, keeps the views in a ViewHolder tag and rebinds
 * the text and listener on every call. The cell carries no feed model and ignores incoming
 * actions.
 */
package com.elmetia.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.res.Res.ColorRes;
import com.elmetia.res.Res.IdRes;
import com.elmetia.res.Res.LayoutRes;

public class TextCell extends BaseListItem {
	private OnClickListener clickListener;

	protected String text;

	public TextCell(FeedPage page, String text) {
		setPage(page);
		this.text = text;
	}

	@Override
	public FeedModel getModel() {
		return null;
	}

	private ViewHolder createViewHolder(View v) {
		final ViewHolder holder = new ViewHolder();
		holder.textView = (TextView) v.findViewById(IdRes.TEXT);
		holder.root = v;
		return holder;
	}

	private void bindClickListeners(final ViewHolder holder) {
		if (holder != null) {
			holder.root.setOnClickListener(getClickListener());
		}
	}

	private void bindData(ViewHolder holder, boolean fromCache) {
		if (text != null && holder != null) {
			Context context = AppContext.getContext();

			holder.textView.setText("" + text);
			// The colour is set on each bind, so a recycled row always shows TEXT_NORMAL.
			holder.textView.setTextColor(context.getResources().getColor(ColorRes.TEXT_NORMAL));
		}
	}
	/**
	 * Built lazily and reused across binds; text is read at click time, not when bound.
	 */
	private OnClickListener getClickListener() {
		if (clickListener == null) {
			clickListener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TextCell.this.dispatchEvent(2, text);
				}
			};
		}
		return clickListener;
	}

	@Override
	public View getView(View cellView, boolean fromCache) {
		ViewHolder holder = null;
		if (cellView == null) {
			cellView = LayoutInflater.from(AppContext.getContext()).inflate(LayoutRes.TEXT_CELL, null);
			holder = createViewHolder(cellView);
			cellView.setTag(holder);
		} else {
			holder = (ViewHolder) cellView.getTag();
		}

		bindData(holder, fromCache);
		bindClickListeners(holder);
		return cellView;
	}

	@Override
	public void release() {
		// After release, binds skip setting the text and a click dispatches null.
		text = null;
		super.release();
	}

	static class ViewHolder {
		TextView textView;
		View root;
	}

	/**
	 * Overridden to do nothing, so actions sent to this cell are ignored.
	 */
	@Override
	public void handleAction(int eventId, int type, Object data) {

	}
}
