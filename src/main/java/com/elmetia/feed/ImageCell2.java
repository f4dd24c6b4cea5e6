/*
 * Shows a game's icon as a single image with rounded corners, loaded from the thumbnail cache with
 * a placeholder. getView inflates the layout on first use, keeps the ImageView in a ViewHolder tag
 * and starts a sized load on each bind; no clicks are bound.
 */
package com.elmetia.feed;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.community.GameModel;
import com.elmetia.res.Res.DrawableRes;
import com.elmetia.res.Res.IdRes;
import com.elmetia.res.Res.LayoutRes;
import com.elmetia.image.ImageViewLoader;

public class ImageCell2 extends BaseListItem {
	protected GameModel model;

	public ImageCell2(GameModel model) {
		this.model=model;
		// to make a rounded image.
		imageLoader=new ImageViewLoader(this,BitmapHelper.getThumbnailCache()){
			// Each loaded bitmap is passed through BitmapUtil.getRoundedCornerBitmap with radius 7
			// before the base loader shows it.
			@Override
			protected void showBitmap(View host, Bitmap bitmap) {
				super.showBitmap(host, BitmapUtil.getRoundedCornerBitmap(bitmap, 7));
			}
		};
		imageLoader.setPlaceholder(DrawableRes.PLACEHOLDER);
	}

	@Override
	public FeedModel getModel() {
		return model;
	}

	private ViewHolder createViewHolder(View v) {
		final ViewHolder holder = new ViewHolder();
		holder.icon =(ImageView) v.findViewById(IdRes.IMAGE);
		
		return holder;
	}

	/**
	 * Left empty, so getView follows the same bind sequence as the other cells without attaching
	 * listeners.
	 */
	private void bindClickListeners(final ViewHolder holder) {}

	private void bindData(ViewHolder holder, boolean fromCache) {
		if (model != null && holder != null) {
			// When iconUrl is null or empty, no load starts and holder.icon is left as it was.
			if(model.iconUrl!=null&&!"".equals(model.iconUrl)){
				imageLoader.loadImage(ImageViewLoader.sizedUrl(model.iconUrl,
					ImageConfig.THUMB_SIZE,ImageConfig.THUMB_SIZE), holder.icon, !fromCache);
			}
		}
	}

	@Override
	public View getView(View cellView, boolean fromCache) {
		ViewHolder holder = null;
		if (cellView == null) {
			cellView = LayoutInflater.from(AppContext.getContext()).inflate(LayoutRes.IMAGE_CELL, null);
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
		// Clearing the model makes later bindData calls do nothing; the base release runs after.
		model = null;
		super.release();
	}
	static class ViewHolder {
		ImageView icon;
	}
}
