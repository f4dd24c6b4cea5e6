/*
 * Renders a topic as a compact summary row with avatar, name, time and text, and sends taps as
 * numbered events through dispatchEvent. getView inflates or reuses a row identified by its
 * SummaryHolder tag, then bindData fills it and bindListeners attaches listeners. A topic without
 * a creator is shown as unavailable and gets no plain-click handler. handleAction is empty, so
 * results reported back never change this row.
 */
package com.elmetia.feed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.community.Topic;
import com.elmetia.res.Res;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.tools.Tools;

@SuppressLint("ResourceAsColor")
public class SummaryItem extends BaseListItem {

	private Topic item;
	/**
	 * Holder of the most recent getView call.
	 */
	private SummaryHolder holder;

	private ImageViewLoader imageLoader;
	private ImageViewLoader avatarLoader;

	public SummaryItem(FeedPage panel, Topic post) {
		super.setPage(panel);
		this.item = post;
		// Both loaders share the thumbnail cache; only imageLoader is used for drawing, for the
		// author avatar.
		this.imageLoader = new ImageViewLoader(this, BitmapHelper.getThumbnailCache());
		this.imageLoader.setPlaceholder(Res.DrawableRes.defaultAvatar);
		this.avatarLoader = new ImageViewLoader(this, BitmapHelper.getThumbnailCache());
		this.avatarLoader.setPlaceholder(Res.DrawableRes.defaultImage);
	}

	private SummaryHolder createHolder(View itemView) {
		SummaryHolder holder = new SummaryHolder();
		holder.avatar = (ImageView) itemView.findViewById(Res.IdRes.avatar);
		holder.nameText = (TextView) itemView.findViewById(Res.IdRes.summaryName);
		holder.divider = itemView.findViewById(Res.IdRes.divider);
		holder.timeText = (TextView) itemView.findViewById(Res.IdRes.summaryTime);
		holder.contentText = (TextView) itemView.findViewById(Res.IdRes.summaryContent);
		holder.itemLayout = (LinearLayout) itemView.findViewById(Res.IdRes.itemLayout);
		return holder;
	}

	/**
	 * Sets avatar, row click and long-click handlers on each bind, since recycled rows keep the
	 * previous item's listeners.
	 */
	private void bindListeners(SummaryHolder holder) {
		if (holder == null)
			return;
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends item.creator as it stands, which is null for a topic without an author.
				dispatchEvent(0, item.creator);
			}
		});
		if(item.creator != null){
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dispatchEvent(1, item);
				}
			});
		}else{
			// Clearing the listener stops a recycled row from opening the topic it showed before.
			holder.itemLayout.setOnClickListener(null);
		}
		// Returning true consumes the long press, so no plain click follows it.
		holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				dispatchEvent(3, item);
				return true;
			}
		});
	}

	@SuppressLint("ResourceAsColor")
	private void bindData(SummaryHolder holder, boolean scrolling) {
		if (this.item == null || holder == null)
			return;
		Context context = AppContext.getContext();
		if (item.creator == null) {
			// Only the author branch fills in timeText and sets it back to VISIBLE, so a
			// recycled view that was hidden here shows it again.
			holder.timeText.setVisibility(View.GONE);
			holder.nameText.setText("...");
			holder.contentText.setText(Res.ResString.contentUnavailable);
			holder.avatar.setImageResource(Res.DrawableRes.defaultAvatar);
		} else {
			// createTime is in seconds. The long literal keeps the milliseconds product from
			// overflowing int.
			holder.timeText.setVisibility(View.VISIBLE);
			holder.timeText.setText("" + Tools.formatTime(context, item.createTime * 1000L));
			// Blank or whitespace-only text is shown as a bracketed image tag.
			if(TextUtils.isEmpty(item.content) || TextUtils.isEmpty(item.content.trim())){
				holder.contentText.setText("[" + AppContext.getContext().getString(Res.ResString.imageTag) + "]");
			}else{
				holder.contentText.setText(item.content);
			}
			if (item.creator != null) {
				// The divider and name color both depend on the official flag, and both are set
				// each time so recycled rows lose earlier styling.
				holder.divider.setVisibility(item.creator.official ? View.VISIBLE
						: View.GONE);
				Resources res = context.getResources();
				holder.nameText.setTextColor(item.creator.official ? res
						.getColor(Res.ColorRes.nameHighlighted) : res
						.getColor(Res.ColorRes.nameNormal));
				holder.nameText.setText(item.creator.nickname);
				if (!TextUtils.isEmpty(item.creator.headUrl)) {
					this.imageLoader.loadImage(ImageViewLoader.sizedUrl(item.creator.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize), holder.avatar, !scrolling);
				} else
					holder.avatar.setImageResource(Res.DrawableRes.defaultAvatar);

			}
		}
	}

	@Override
	public View getView(View convertView, boolean scrolling) {
		this.holder = null;
		// A new row is inflated only for a null view or one tagged with another holder type;
		// otherwise the tag is cast and reused.
		if (convertView == null
				|| convertView.getTag() != null
				&& (!SummaryHolder.class.equals(convertView.getTag().getClass()))) {
			convertView = LayoutInflater.from(
					AppContext.getContext())
					.inflate(Res.LayoutRes.summaryItem, null);
			this.holder = this.createHolder(convertView);
			convertView.setTag(this.holder);
		} else{
			this.holder = (SummaryHolder) convertView.getTag();
		}
		this.bindData(this.holder, scrolling);
		this.bindListeners(this.holder);
		return convertView;
	}

	@Override
	public FeedModel getModel() {
		return item;
	}

	@Override
	public void handleAction(int event_id, int result, Object data) {

	}

	@Override
	public void release() {
		// Clears the topic and releases both loaders before the base class cleans up.
		this.item = null;
		if (this.imageLoader != null) {
			this.imageLoader.release();
			this.imageLoader = null;
		}
		if (this.avatarLoader != null) {
			this.avatarLoader.release();
			this.avatarLoader = null;
		}
		super.release();
	}

	/**
	 * View cache stored as the row's tag so that recycled rows skip the lookups in createHolder.
	 */
	static class SummaryHolder {
		ImageView avatar;
		TextView nameText;
		TextView timeText;
		TextView contentText;
		LinearLayout itemLayout;
		View divider;
	}

}
