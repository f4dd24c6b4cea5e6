/*
 * Shows one user row: getView inflates a row or reuses one tagged with a UserViewHolder, bindData
 * fills the avatar, nickname and gender badge from the FriendModel, and bindClickListeners wires
 * avatar and row taps. The avatar loads through the inherited imageLoader from a sized headUrl, or
 * falls back to a circle-cropped default avatar bitmap. After release() clears the model, binding
 * leaves the views untouched, while taps still dispatch the now-null model.
 */
package com.elmetia.feed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.community.FriendModel;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.res.Res;

/**
 * List item showing a user's avatar, name and badge.
 */
public class UserListItem extends BaseListItem {
	protected FriendModel model;

	public UserListItem(FeedPage page, FriendModel model) {
		super();
		setPage(page);
		this.model = model;
		// Creates the avatar loader only when the inherited field is still null, so an existing
		// one is kept.
		if (imageLoader == null) {
			imageLoader = new ImageViewLoader(this, BitmapHelper.getThumbnailCache());
			imageLoader.setPlaceholder(Res.DrawableRes.defaultAvatar);
		}
	}


	private UserViewHolder createViewHolder(View view) {
		UserViewHolder holder = new UserViewHolder();
		holder.avatar = (ImageView) view.findViewById(Res.IdRes.avatar);
		holder.badge = (ImageView) view.findViewById(Res.IdRes.badge);
		holder.nameView = (TextView) view.findViewById(Res.IdRes.userName);
		holder.root = view;
		return holder;
	}
	
	private void bindClickListeners(final UserViewHolder holder) {
		// Fresh listeners are set on every bind; avatar taps dispatch code 1 and row taps code 2,
		// both with the model read at click time.
		holder.avatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dispatchEvent(1, model);
			}
		});
		holder.root.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dispatchEvent(2, model);
			}
		});
	}
	
	private void bindData(UserViewHolder holder, boolean flingStop) {
		if (model != null && holder != null) {
			if (!TextUtils.isEmpty(model.headUrl)) {
				imageLoader.loadImage(ImageViewLoader.sizedUrl(model.headUrl, ImageConfig.imageSize,
						ImageConfig.imageSize), holder.avatar, true
						^ flingStop);
			} else {
				// Decodes the default avatar resource on each bind that has no head URL and crops
				// it to a circle.
				Bitmap b = BitmapUtil.createCircleBitmap(BitmapFactory.decodeResource(AppContext.getContext().getResources(), Res.DrawableRes.defaultAvatar)) ;
				holder.avatar.setImageBitmap(b);
			}
			holder.nameView.setText(model.nickname);
			// Gender 2 maps to the female badge, 1 to the male badge, and any other value clears
			// the badge with resource 0, so a reused row drops a previous user's badge.
			if(model.gender == 2){
				holder.badge.setImageResource(Res.DrawableRes.genderFemale);
			}else if (model.gender == 1) {
				holder.badge.setImageResource(Res.DrawableRes.genderMale);
			} else {
				holder.badge.setImageResource(0);
			}
		}
	}

	@Override
	public View getView(View view, boolean flingStop) {
		UserViewHolder holder = null;
		// A view is reused only when its tag is a UserViewHolder; a null tag or another holder
		// type forces a new inflation.
		if (view == null
				|| view.getTag() == null || !UserViewHolder.class.equals(view.getTag().getClass())) {
			view = LayoutInflater.from(AppContext.getContext()).inflate(Res.LayoutRes.userListItem, null);
			holder = createViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (UserViewHolder) view.getTag();
		}
		bindData(holder, flingStop);
		bindClickListeners(holder);
		return view;
	}

	@Override
	public FeedModel getModel() {
		return null;
	}

	@Override
	public void release() {
		model = null;
		super.release();
	}

	
	/**
	 * Holds the views of one user item.
	 */
	static class UserViewHolder {
		View root;
		ImageView avatar;
		ImageView badge;
		TextView nameView;
	}
}
