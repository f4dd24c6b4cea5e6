/*
 * Wraps a FriendModel as a list row that shows only its avatar. getView inflates kt_avatar_item
 * when no recycled view is given, keeps the ImageView in a ViewHolder stored as the view's tag,
 * and then calls bindView. bindView loads the sized headUrl through a loader backed by the avatar
 * cache, or shows the default user drawable when the URL is empty. release drops the model before
 * calling super.release().
 */
package com.elmetia.feed;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.community.FriendModel;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.res.Res;

public class AvatarAdapter extends BaseListItem {

    static class ViewHolder {
        ImageView avatar;
    }

    protected FriendModel item;

    public AvatarAdapter(FriendModel item) {
        this.item = item;
        // The loader uses the shared avatar cache and shows the default user drawable while a
        // download is pending, so a row with a URL and a row without one look the same until the
        // image arrives.
        imageLoader = new ImageViewLoader(this, BitmapHelper.getAvatarCache());
        imageLoader.setPlaceholder(Res.DrawableRes.kt_usercenter_user);
    }

    private ViewHolder createViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.avatar = (ImageView) view.findViewById(Res.IdRes.kt_user_avatar);
        return holder;
    }

    private void bindListeners(final ViewHolder holder) {
    }

    private void bindView(ViewHolder holder, boolean bitmapDidLoad) {

        if (item == null || holder == null) {
            return;
        }

        // avatar
        if (!TextUtils.isEmpty(item.headUrl)) {
            imageLoader.loadImage(ImageViewLoader.sizedUrl(item.headUrl, ImageConfig.LIST_SIZE,
                    ImageConfig.LIST_SIZE), holder.avatar, !bitmapDidLoad);
        } else {
            holder.avatar.setImageResource(Res.DrawableRes.kt_usercenter_user);
        }
    }

    @Override
    public View getView(View convertView, boolean bitmapDidLoad) {
        View view = null;
        ViewHolder holder = null;
        // A null convertView means no view can be recycled, so the layout is inflated and its
        // holder kept as the tag. Otherwise the tag is read back, which relies on the recycled
        // view having come from this same inflate branch.
        if (convertView == null) {
            view = LayoutInflater.from(AppContext.getContext()).inflate(
                    Res.LayoutRes.kt_avatar_item, null);
            holder = createViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        bindView(holder, bitmapDidLoad);
        bindListeners(holder);
        return view;
    }

    @Override
    public FeedModel getModel() {
        return item;
    }

    @Override
    public void release() {
        // Once item is null, any later bindView returns early and getModel returns null.
        item = null;
        super.release();
    }
}
