package com.elmetia.image;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapCache;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;

/**
 * For targets that are ImageViews themselves; every hook casts the view to ImageView.
 */
public class ImageViewLoader extends ImageLoader {

    public ImageViewLoader(ImageView imageView, BitmapCache cache) {
        super(imageView, cache);
    }

    public ImageViewLoader(BaseListItem holder,
                           BitmapCache cache) {
        super(holder, cache);
    }

    /**
     * The address of url's image sized to width by height, which the image server is asked for
     * with the query parameters width and height; null or empty stays as it is.
     */
    public static String sizedUrl(String url, int width, int height) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? '?' : '&') + "width=" + width + "&height=" + height;
    }

    @Override
    protected void showPlaceholder(View view) {
        ((ImageView) view).setImageDrawable(AppContext.getContext().getResources()
                .getDrawable(getPlaceholder()));
    }

    @Override
    protected void showBitmap(View view, Bitmap image) {
        ImageView iv = (ImageView) view;
        // getPlaceholder() also assigns the default placeholder when none is set
        if (getPlaceholder() > 0) {
        }
        iv.setImageBitmap(image);
    }

    @Override
    protected void applyLoadState(View view, boolean loaded) {
        // On a miss the placeholder is set here and again by the load methods. A hit leaves the
        // view for showBitmap.
        if (!loaded) {
            showPlaceholder(view);
        }
    }

    @Override
    protected ImageView resolveImageView(View targetView) {
        return (ImageView) targetView;
    }

}
