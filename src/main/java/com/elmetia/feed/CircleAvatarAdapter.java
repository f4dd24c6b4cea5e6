/*
 * Shows one community member as a row holding only an avatar. getView inflates
 * kt_community_member_list_item, or reuses a recycled view whose tag holds the ViewHolder, and
 * then bindView loads the sized headUrl through the avatar-cache loader. When there is no URL, it
 * draws a circular, white-bordered bitmap built from the default user drawable instead.
 */
package com.elmetia.feed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.community.FriendModel;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.res.Res;

public class CircleAvatarAdapter extends BaseListItem {

    static class ViewHolder {
        ImageView avatar;
    }

    protected FriendModel item;

    public CircleAvatarAdapter(FriendModel item) {
        this.item = item;
        
        imageLoader = new ImageViewLoader(this, BitmapHelper.getAvatarCache());
        // This placeholder shows only while a load is pending. The no-URL case in bindView draws a
        // different drawable.
        imageLoader.setPlaceholder(Res.DrawableRes.kt_dialogview_defaultpic);
    }

    private ViewHolder createViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.avatar = (ImageView) view.findViewById(Res.IdRes.kt_community_member_avatar);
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
            // The cast requires the user drawable to resolve to a BitmapDrawable. The circle is
            // built with a border width of 2 in white, and it is rebuilt on every bind of a row
            // whose URL is empty.
            Bitmap bm = ((BitmapDrawable) AppContext.getContext().getResources().getDrawable(Res.DrawableRes.kt_usercenter_user)).getBitmap();
            holder.avatar.setImageBitmap(BitmapUtil.createCircleBitmapWithBorder(bm, 2, Color.WHITE));
        }
    }

    @Override
    public View getView(View convertView, boolean bitmapDidLoad) {
        View view = null;
        ViewHolder holder = null;
        if (convertView == null) {
            view = LayoutInflater.from(AppContext.getContext()).inflate(
                    Res.LayoutRes.kt_community_member_list_item, null);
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
        item = null;
        super.release();
    }
}
