/*
 * Renders a topic as a card row showing the author's avatar, nickname, content and reply count,
 * reusing a recycled view through the ViewHolder stored in its tag. The constructor must run
 * first: it sets the page, builds the image loader with its placeholder and reads the count format
 * once, and getView relies on all three. Tapping the avatar dispatches event 2001 with the topic's
 * creator. A topic without a creator resets every field, so a recycled view shows nothing of its
 * earlier row.
 */
package com.elmetia.feed;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.community.Topic;
import com.elmetia.res.Res.DrawableRes;
import com.elmetia.res.Res.IdRes;
import com.elmetia.res.Res.LayoutRes;
import com.elmetia.res.Res.ResString;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.tools.Toaster;

public class CardCell2 extends BaseListItem {

	private OnClickListener clickListener;
	private Topic model;
	private String defaultText;

	/**
	 * A cell built this way has no model; getView would throw on model.creator.
	 */
	public CardCell2() {

	}

	public CardCell2(Topic model, FeedPage page) {
		this.model = model;
		setPage(page);
		Context ctx = AppContext.getContext();
		imageLoader = new ImageViewLoader(this, BitmapHelper.getThumbnailCache());
		imageLoader.setPlaceholder(DrawableRes.PLACEHOLDER_ALT);
		// Read once here and reused on every bind; release sets it null, after which getView skips
		// the count text.
		defaultText = ctx.getString(ResString.COUNT_FORMAT);
	}

	/**
	 * Built lazily and kept, so every bind hands the avatar the same listener; it reads
	 * model.creator at click time, not when bound.
	 */
	private OnClickListener getClickListener() {
		if (clickListener == null) {
			clickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					CardCell2.this.dispatchEvent(2001, model.creator);
				}
			};
		}
		return clickListener;
	}

	@Override
	public View getView(View convertView, boolean fromCache) {
		Context ctx = AppContext.getContext();
		ViewHolder holder = null;
		if (convertView == null) {
			// On first use the row is inflated and its four views are looked up once; later calls
			// get them back from the tag.
			convertView = LayoutInflater.from(ctx).inflate(LayoutRes.CARD_CELL, null);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(IdRes.AVATAR);
			holder.titleText = (TextView) convertView.findViewById(IdRes.TITLE);
			holder.subtitleText = (TextView) convertView.findViewById(IdRes.CONTENT);
			holder.countText = (TextView) convertView.findViewById(IdRes.COUNT);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// When the topic has no feed, the recycled view is cleared.
		if (model.creator != null) {
			if (!TextUtils.isEmpty(model.creator.headUrl)) {
				imageLoader.loadImage(ImageViewLoader.sizedUrl(model.creator.headUrl, ImageConfig.THUMB_SIZE, ImageConfig.THUMB_SIZE), holder.avatar,
						!fromCache);
			} else {
				holder.avatar.setImageResource(DrawableRes.PLACEHOLDER_ALT);
			}
			holder.titleText.setText(model.creator.nickname);

			holder.subtitleText.setText(model.content);

			// Portrait shows up to three lines of content, landscape two.
			if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				holder.subtitleText.setMaxLines(3);
			} else {
				holder.subtitleText.setMaxLines(2);
			}

			// Runs after the content was set, so an empty or null content is overwritten with the
			// bracketed empty-content string.
			if (TextUtils.isEmpty(model.content)) {
				holder.subtitleText.setText("[" + AppContext.getContext().getString(ResString.EMPTY_CONTENT) + "]");
			}
			if (defaultText != null) {
				// Toaster.prepareFormat adapts the stored format before String.format fills in
				// replyCount.
				holder.countText.setText(String.format(Toaster.prepareFormat(defaultText), model.replyCount));
			}

			holder.avatar.setOnClickListener(getClickListener());
		} else {
			holder.avatar.setImageResource(DrawableRes.PLACEHOLDER_ALT);
			holder.titleText.setText("");
			holder.subtitleText.setText("");
			holder.countText.setText("");
			// Dropping the listener stops a recycled avatar from dispatching for the row that
			// bound it before.
			holder.avatar.setOnClickListener(null);
		}

		return convertView;
	}

	@Override
	public FeedModel getModel() {
		return model;
	}

	@Override
	public void release() {
		// References are cleared before the base class releases its own state.
		model = null;
		defaultText = null;
		super.release();
	}

	static class ViewHolder {
		public ImageView avatar;
		public TextView titleText;
		public TextView subtitleText;
		public TextView countText;
	}
}
