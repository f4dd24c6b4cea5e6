package com.elmetia.feed;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.community.FriendModel;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.res.Res;

/**
 * List item showing a single user avatar image.
 */
public class SingleImageListItem extends BaseListItem {

	/**
	 * Item showing only a user avatar. Tapping it dispatches event 0 with the model.
	 */
	private FriendModel model ;
	
	private OnClickListener clickListener ;
	
	public SingleImageListItem(FeedPage page, FriendModel model) {
		super();
		setPage(page);
		this.model = model ;
		
		imageLoader = new ImageViewLoader(this, com.elmetia.imagecache.BitmapHelper.getThumbnailCache());
		imageLoader.setPlaceholder(Res.DrawableRes.defaultAvatar);
	}
	
	private SimpleViewHolder createViewHolder(View view) {
		SimpleViewHolder holder = new SimpleViewHolder();
		holder.root = view;
		holder.image = (ImageView) view.findViewById(Res.IdRes.image);
		
		return holder;
	}
	
	/**
	 * set click listeners for views
	 * @param holder
	 */
	private void bindClickListeners(SimpleViewHolder holder) {
		holder.image.setOnClickListener(getClickListener());
	}
	
	/**
	 * bind data for list item
	 * @param holder
	 * @param flingStop
	 */
	private void bindData(SimpleViewHolder holder, boolean flingStop) {
		// After release() sets the model to null, binding leaves the image as it was, which may be
		// a stale avatar from a reused view.
		if(model != null){
			if(!TextUtils.isEmpty(model.headUrl)){
				imageLoader.loadImage(ImageViewLoader.sizedUrl(model.headUrl, ImageConfig.imageSize, ImageConfig.imageSize), holder.image, true
						^ flingStop);
			}else{
				// This assumes the defaultAvatar drawable is a BitmapDrawable. Any other drawable
				// type would throw ClassCastException.
				Bitmap b = ((BitmapDrawable) AppContext.getContext().getResources().
						getDrawable(Res.DrawableRes.defaultAvatar)).getBitmap();
				holder.image.setImageBitmap(b);
			}
		}
	}
	
	private OnClickListener getClickListener(){
		if (clickListener == null) {
			clickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The model is read at click time, so a tap after release() dispatches null.
					dispatchEvent(0, model);
				}
			};
		}
		return clickListener;
	}
	
	
	@Override
	public View getView(View view, boolean flingStop) {
		SimpleViewHolder holder = null;
		// Unlike the other items, the tag class is not checked, so the view passed in must come
		// from this same layout.
		if (view == null) {
			view = LayoutInflater.from(AppContext.getContext()).inflate(Res.LayoutRes.singleImageListItem, null);
			holder = createViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (SimpleViewHolder) view.getTag();
		}
		bindData(holder, flingStop);
		bindClickListeners(holder);
		return view;
	}

	@Override
	public FeedModel getModel() {
		return model;
	}

	@Override
	public void release() {
		model = null;
		super.release();
	}
	
	/**
	 * Holds the views of one image item.
	 */
	static class SimpleViewHolder{
		View root ;
		ImageView image;
	}
	
	

}
