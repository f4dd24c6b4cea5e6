/*
 * Shows an ImageItem as a single image row inflated from kt_feed_users_item, with right padding
 * added. The constructor creates one loader for the main image plus up to three more, sized from
 * item.getGames(), and release frees those extra loaders before calling super.release(). bindView
 * loads getHeadUrl sized to LIST_SIZE, or shows the default user drawable when the URL is null or
 * empty. getModel returns null.
 */
package com.elmetia.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.community.ImageItem;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.res.Res;

public class ImagesAdapter extends BaseListItem {

    protected class ViewHolder {
        ImageView image;
    }

    protected ImageItem item;

    private ImageViewLoader[] imageLoaders;

    public ImagesAdapter(ImageItem item) {
        this.item = item;
        imageLoader = new ImageViewLoader(this, BitmapHelper.getAvatarCache());

        // Example: a null games list gives 0 extra loaders, a list of 2 gives 2, and a list of 5
        // is capped at 3.
        int size = 0;
        if (item.getGames() == null) {
            size = 0;
        } else {
            size = item.getGames().size();
        }

        if (size > 3) {
            size = 3;
        }

        imageLoaders = new ImageViewLoader[size];
        for (int i = 0; i < size; i++) {
            imageLoaders[i] = new ImageViewLoader(this, BitmapHelper.getAvatarCache());
        }

        // Only the main loader gets the placeholder drawable.
        imageLoader.setPlaceholder(Res.DrawableRes.kt_usercenter_user);
    }

    private ViewHolder createViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) view.findViewById(Res.IdRes.kt_user_avatar);
        return holder;
    }

    private void bindView(ViewHolder holder, boolean bitmapDidLoad) {

        if (item == null || holder == null) {
            return;
        }

        // image
        if (item.getHeadUrl() != null && !"".equals(item.getHeadUrl())) {
            imageLoader.loadImage(ImageViewLoader.sizedUrl(item.getHeadUrl(), ImageConfig.LIST_SIZE,
                    ImageConfig.LIST_SIZE), holder.image, !bitmapDidLoad);
        } else {
            holder.image.setImageResource(Res.DrawableRes.kt_usercenter_user);
        }
    }

    @Override
    public View getView(View convertView, boolean bitmapDidLoad) {
        View view = null;
        ViewHolder holder = null;
        // A recycled view is reused only when its tag is exactly this ViewHolder class, so a view
        // built by another row kind is never cast to this holder. A view with a null tag goes to
        // the else branch with a null holder, and bindView then returns early.
        if (convertView == null || (convertView != null && convertView.getTag() != null && !ViewHolder.class.equals(convertView.getTag().getClass()))) {
            Context context = AppContext.getContext();
            view = LayoutInflater.from(context).inflate(
                    Res.LayoutRes.kt_feed_users_item, null);
            RelativeLayout layout = (RelativeLayout) view.findViewById(Res.IdRes.kt_feed_users_item_relative);
            // The right padding comes from the kt_user_padding_right dimension in pixels; the
            // other three sides are set to 0.
            layout.setPadding(0, 0, context.getResources().getDimensionPixelSize(Res.DimenRes.kt_user_padding_right), 0);
            holder = createViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        bindView(holder, bitmapDidLoad);
        return view;
    }

    @Override
    public FeedModel getModel() {

        return null;
    }

    @Override
    public void release() {
        item = null;
        // The array is set to null afterwards, so this check makes a second release skip the loop.
        if (imageLoaders != null) {
            for (ImageViewLoader imageLoader : imageLoaders) {
                imageLoader.release();
            }
            imageLoaders = null;
        }
        super.release();
    }
}
