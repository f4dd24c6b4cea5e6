/*
 * Renders a topic as one tile of a horizontal strip: a cover image from the topic URL, the
 * author's avatar, and the topic content as its name. getView builds the tile once, sizing its
 * container from a dialog size computed by PageUtils and from the screen orientation, then binds
 * data and a fresh avatar click listener on every call. The cell owns two image loaders with
 * separate caches and releases them in release. Tapping the avatar turns off HorizontalListView
 * scrolling before dispatching event 1001 with the creator.
 */
package com.elmetia.feed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.community.Topic;
import com.elmetia.res.Res.DimenRes;
import com.elmetia.res.Res.DrawableRes;
import com.elmetia.res.Res.IdRes;
import com.elmetia.res.Res.IntegerRes;
import com.elmetia.res.Res.LayoutRes;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.widget.HorizontalListView;

public class HorizontalCell extends BaseListItem {
	private Topic model;
	private ViewGroup parent;
	private int itemWidth;
	private ImageViewLoader coverLoader;
	private ImageViewLoader avatarLoader;

	
	public HorizontalCell(Topic model, FeedPage page, ViewGroup parent) {
		setPage(page);
		this.model = model;
		this.parent = parent;
		// Splits the parent's width, less 8 pixels on each side, into thirds; a 1000-pixel parent
		// gives (1000 - 16) / 3 = 328.
		itemWidth = (this.parent.getWidth() - 8 * 2) /3;
		coverLoader=new ImageViewLoader(this,BitmapHelper.getThumbnailCache());
		coverLoader.setPlaceholder(DrawableRes.PLACEHOLDER_ALT);
		avatarLoader=new ImageViewLoader(this,BitmapHelper.getAvatarCache());
		
	}
	
	@Override
	public FeedModel getModel() {
		return model;
	}

	private void bindClickListeners(final ViewHolder holder) {
		// A new listener is attached on each getView call, replacing the one the recycled view
		// held.
		holder.avatarImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Scrolling of the strip is switched off through the static setter before the
				// event goes out.
				HorizontalListView.setScrollable(false);
				HorizontalCell.this.dispatchEvent(1001, model.creator);
			}
		});
	}

	private void bindData(final ViewHolder holder, boolean fromCache) {
		if (model != null) {
			// No cover load starts when model.url is null or empty.
			if(model.url!=null&&!"".equals(model.url)){
				// The loaders are crossed over: avatarLoader draws the topic image into coverImage and
				// coverLoader the author's avatar into avatarImage.
				avatarLoader.loadImage(ImageViewLoader.sizedUrl(model.url, ImageConfig.avatarSize, ImageConfig.avatarSize), holder.coverImage, 
						!fromCache);
			}
			// A null model.creator would throw here.
			if(!TextUtils.isEmpty(model.creator.headUrl)){
				coverLoader.loadImage(ImageViewLoader.sizedUrl(model.creator.headUrl, ImageConfig.THUMB_SIZE, ImageConfig.THUMB_SIZE), holder.avatarImage, 
					!fromCache);
			}else{
				holder.avatarImage.setImageResource(DrawableRes.PLACEHOLDER_ALT);
			}
			holder.nameText.setText(model.content);
			
		}
	}
	
	@Override
	public View getView(View cellView, boolean fromCache) {
		ViewHolder holder = null;
		if (cellView == null) {
			Context ctx = AppContext.getContext();
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT);
			// The inflated layout is wrapped in a new LinearLayout, and the holder's views are
			// found through that wrapper.
			cellView = new LinearLayout(AppContext.getContext());
			
			View v = LayoutInflater.from(ctx).inflate(LayoutRes.HORIZONTAL_CELL, null, false);
			
			
			((ViewGroup)cellView).addView(v);
			holder = new ViewHolder();
			holder.coverImage = (ImageView) cellView.findViewById(IdRes.COVER);
			holder.container = cellView.findViewById(IdRes.CONTAINER);
			ViewGroup.LayoutParams llp = holder.container.getLayoutParams();
			Resources res = ctx.getResources();
			
			int baseSize = res.getDimensionPixelSize(DimenRes.BASE_SIZE);
			// Dividing by a float keeps the fraction: 3 and 4 give 0.75, where int division would
			// give 0.
			float ratio = res.getInteger(IntegerRes.RATIO_NUM) / Float
					.valueOf(res.getInteger(IntegerRes.RATIO_DEN)).floatValue();
			int[] size = PageUtils.computeDialogSize(ctx, baseSize, ratio);
			
			int h = size[1];
			
			// The container's height is the computed dialog height less a fixed top offset.
			llp.height = size[1] - res.getDimensionPixelSize(DimenRes.TOP_OFFSET);
			
			if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				llp.height -= res.getDimensionPixelSize(DimenRes.ORIENTATION_OFFSET);
				// Portrait scales width by ASPECT_X / ASPECT_Y and landscape by the inverse; with
				// a height of 300 and values 4 and 3, portrait gives 400 and landscape 225,
				// truncated by integer division.
				llp.width = llp.height * res.getInteger(IntegerRes.ASPECT_X) / res.getInteger(IntegerRes.ASPECT_Y);
			} else {
				llp.width = llp.height * res.getInteger(IntegerRes.ASPECT_Y) / res.getInteger(IntegerRes.ASPECT_X);
			}
			holder.container.setLayoutParams(llp);
			holder.avatarImage = (ImageView) cellView.findViewById(IdRes.AVATAR);
			holder.nameText = (TextView) cellView.findViewById(IdRes.NAME);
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
		model = null;
		// Each loader is released and nulled once; the null checks let release run again without
		// failing.
		if(null!=coverLoader){
			coverLoader.release();
			coverLoader=null;
		}
		if(null!=avatarLoader){
			avatarLoader.release();
			avatarLoader=null;
		}
		parent = null;
		super.release();
	}

	static class ViewHolder {
		public View container;
		public ImageView coverImage;
		public ImageView avatarImage;
		public TextView nameText;
	}
}
