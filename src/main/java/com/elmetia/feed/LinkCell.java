/*
 * Shows a line of link text in a row; tapping anywhere on the row dispatches event 1 with that
 * text. The cell has no feed model, so getModel returns null.
 */
package com.elmetia.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.res.Res.IdRes;
import com.elmetia.res.Res.LayoutRes;

public class LinkCell extends BaseListItem {
	private OnClickListener clickListener;
	private String text;

	public LinkCell(FeedPage page, String text, int gameId) {
		setPage(page);
		this.text = text;
	}

	private ViewHolder createViewHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.root = v;
		holder.textView = (TextView) v.findViewById(IdRes.LINK_TEXT);

		return holder;
	}

	private void bindClickListeners(ViewHolder holder) {
		holder.root.setOnClickListener(getClickListener());
	}

	private void bindData(ViewHolder holder, boolean fromCache) {
		// A null text leaves whatever the recycled view showed.
		if (text != null) {
			holder.textView.setText(text);
		}
	}

	/**
	 * One listener per cell, built lazily; it reads text at click time, so after release it
	 * dispatches null.
	 */
	private OnClickListener getClickListener() {
		if (clickListener == null) {
			clickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					dispatchEvent(1, text);
				}
			};
		}
		return clickListener;
	}

	@Override
	public View getView(View cellView, boolean fromCache) {
		ViewHolder holder = null;
		if (cellView == null) {
			cellView = LayoutInflater.from(AppContext.getContext()).inflate(LayoutRes.LINK_CELL, null);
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
		// Clearing text makes later binds skip setting the label.
		text = null;
		super.release();
	}

	static class ViewHolder {
		View root;
		TextView textView;
	}

	@Override
	public FeedModel getModel() {
		return null;
	}
}
