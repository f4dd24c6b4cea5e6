/*
 * Shows a game's icon as a banner image with rounded corners and no text. The image loader is
 * subclassed so every bitmap it displays first goes through BitmapUtil.getRoundedCornerBitmap with
 * a radius of 7f. getView inflates imageItem or reuses a row through an ImageHolder tag and then
 * loads the icon. No click listeners are attached.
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

/**
 * 纯图片banner，不包含说明，图片以圆角显示。
 */
public class ImageCell extends BaseListItem {
    /**
     * The game whose iconUrl is shown; release sets it to null.
     */
    protected GameModel image;

    public ImageCell(GameModel image) {
        this.image = image;
        // Overriding showBitmap rounds the corners of every bitmap this loader displays, not just
        // the first.
        imageLoader = new ImageViewLoader(this, BitmapHelper.getThumbnailCache()) {
            @Override
            protected void showBitmap(View v, Bitmap bitmap) {
                super.showBitmap(v, BitmapUtil.getRoundedCornerBitmap(bitmap, 7f));
            }
        };
        // Banner placeholder for the inherited loader.
        imageLoader.setPlaceholder(DrawableRes.bannerPlaceholder);
    }

    static class ImageHolder {
        ImageView imageView;
    }

    private ImageHolder createHolder(View rootView) {
        ImageHolder holder = new ImageHolder();
        holder.imageView = (ImageView) rootView.findViewById(IdRes.bannerImage);
        return holder;
    }

    private void bindListeners(ImageHolder h) {

    }

    private void bindData(ImageHolder holder, boolean isScrolling) {
        // Nothing is loaded when the game or holder is null or the URL is null or empty. The view
        // is then left as it was.
        if (image != null && holder != null && image.iconUrl != null && !"".equals(image.iconUrl)) {
            // The icon is requested at iconSize square, and the loader receives false while the
            // list is scrolling.
            imageLoader.loadImage(ImageViewLoader.sizedUrl(image.iconUrl,
                                        ImageConfig.iconSize,
                                        ImageConfig.iconSize),
                                        holder.imageView,
                                        !isScrolling);
        }
    }

    @Override
    public View getView(View reuseView, boolean isScrolling) {
        View contentView = null;
        ImageHolder holder = null;
        // A reused view's tag is cast to ImageHolder without a type check.
        if (reuseView == null) {
            contentView = LayoutInflater.from(AppContext.getContext()).inflate(LayoutRes.imageItem, null);
            holder = createHolder(contentView);
            contentView.setTag(holder);
        } else {
            contentView = reuseView;
            holder = (ImageHolder) contentView.getTag();
        }
        bindData(holder, isScrolling);
        bindListeners(holder);
        return contentView;
    }

    @Override
    public FeedModel getModel() {
        // Returns the game model, which is null after release.
        return image;
    }

    @Override
    public void release() {
        image = null;
        super.release();
    }
}
