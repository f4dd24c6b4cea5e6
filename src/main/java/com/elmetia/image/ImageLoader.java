/*
 * Base for showing a cached or downloaded bitmap in a view, with placeholder, touch highlight and
 * release handling. Each loader owns one ImageLoadState whose BitmapCallback, built in
 * initCallback, is handed to the BitmapCache. loadImage and loadImageSimple show a cached bitmap
 * or a placeholder and start a load; the callback later puts the bitmap into the ImageView or asks
 * a list item's adapter to refresh. Subclasses map placeholder, bitmap and load state onto the
 * target view. After release the callbacks do nothing and no load method may be called.
 */
package com.elmetia.image;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapCache;
import com.lanvotec.util.bitmap.BitmapCallback;
import com.elmetia.core.BaseListItem;
import com.elmetia.res.Res;

public abstract class ImageLoader {

    private BitmapCache cache;
    protected ImageView imageView;
    private BaseListItem holder;
    protected ImageLoadState loadState;
    protected int placeholderRes;
    private BitmapCallback callback;
    private boolean touchFeedback;
    /**
     * Set only by release; each callback method checks it, so a load finishing afterwards changes
     * nothing.
     */
    private boolean released;

    /**
     * The two constructors set either imageView or holder, and that choice decides how
     * onBitmapLoaded shows the result.
     */
    public ImageLoader(ImageView imageView, BitmapCache cache) {
        this.imageView = imageView;
        this.cache = cache;
        initCallback();
    }

    public ImageLoader(BaseListItem holder,
                       BitmapCache cache) {
        this.holder = holder;
        this.cache = cache;
        initCallback();
    }

    private void applyTouchFeedback(View targetView) {
        if (touchFeedback) {
            targetView.setOnTouchListener(getTouchListener());
        }
    }

    private void initCallback() {
        loadState = new ImageLoadState();
        loadState.setListener(new BitmapCallback() {

            @Override
            public void onLoadStarted() {
                // Loading is marked after forwarding; while it is set canRetry returns false, so
                // loadImage does not start a second load.
                if (!released) {
                    if (callback != null) {
                        callback.onLoadStarted();
                    }
                    loadState.setLoading(true);
                }
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                if (!released) {
                    if (callback != null) {
                        callback.onBitmapLoaded(bitmap);
                    }
                    // A null bitmap ends loading without marking the state loaded, so a later
                    // loadImage can request it again.
                    loadState.setLoading(false);
                    if (bitmap != null) {
                        loadState.setLoaded(true);
                        // With a holder the bitmap is not set directly: the adapter refreshes the
                        // item by key, and onLoaded runs only if the holder has an adapter.
                        // Without a holder, any animation on imageView is removed before the
                        // bitmap is set.
                        if (holder != null) {
                            if (holder.getAdapter() != null) {
                                holder.getAdapter().refreshItem(holder.getKey());
                                onLoaded();
                            }
                        } else {
                            if (imageView != null) {
                                Animation animation = imageView.getAnimation();
                                if (animation != null) {
                                    imageView.setAnimation(null);
                                }
                                imageView.setImageBitmap(bitmap);
                                onLoaded();
                            }
                        }
                    }
                }
            }
        });
    }

    private View.OnTouchListener touchListener;

    /**
     * Created once and reused for every view; it dims the drawable to alpha 128 on press and
     * restores 255 on release, cancel or outside touch, and returning false leaves the event
     * unconsumed.
     */
    private View.OnTouchListener getTouchListener() {
        if (touchListener == null) {
            touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ImageView iv = resolveImageView(v);
                    int action = event.getAction();
                    if (action == event.ACTION_DOWN) {
                        iv.getDrawable().setAlpha(128);
                        v.invalidate();
                    } else if (action == event.ACTION_UP || action == event.ACTION_CANCEL || action == event.ACTION_OUTSIDE) {
                        iv.getDrawable().setAlpha(255);
                        v.invalidate();
                    }
                    return false;
                }

            };
        }

        return touchListener;
    }

    protected int getPlaceholder() {
        // Zero or negative means unset, so the default placeholder is stored and returned.
        if (placeholderRes <= 0) {
            placeholderRes = Res.DrawableRes.defaultPlaceholder;
        }
        return placeholderRes;
    }

    public void setPlaceholder(int placeholder) {
        placeholderRes = placeholder;
    }

    protected abstract void showPlaceholder(View view);

    protected abstract void showBitmap(View view, Bitmap image);

    protected abstract void applyLoadState(View view, boolean loaded);

    public boolean loadImage(String url, int maxWidth, int maxHeight, View targetView, boolean autoUpdate) {
        // The return value only reports a cache hit. The cached bitmap is drawn only if this
        // loader's state is also marked loaded; otherwise the placeholder shows and, with
        // autoUpdate and canRetry, a scaled load reporting to the loadState listener starts.
        Bitmap bitmap = cache.get(url);
        boolean success = bitmap != null;
        applyLoadState(targetView, success);
        applyTouchFeedback(targetView);
        if (loadState.isLoaded() && bitmap != null) {
            showBitmap(targetView, bitmap);
        } else {
            // If the target view has an animation, the loading placeholder replaces the current
            // one (it stays for later calls) and the animation restarts before the placeholder is
            // shown.
            Animation ani = targetView.getAnimation();
            if (ani != null) {
                setPlaceholder(Res.DrawableRes.loadingPlaceholder);
                ani.startNow();
            }
            showPlaceholder(targetView);
            if (autoUpdate) {
                if (loadState.canRetry()) {
                    cache.loadScaled(url, maxWidth, maxHeight, loadState.getListener());
                }
            }
        }
        return success;
    }

    public boolean loadImage(String url, View targetView) {
        // Defaults: autoUpdate true, and 0 for both maximum sizes.
        return loadImage(url, targetView, true);
    }

    public boolean loadImage(String url, View targetView, boolean autoUpdate) {
        return loadImage(url, 0, 0, targetView, autoUpdate);
    }

    protected abstract ImageView resolveImageView(View targetView);

    protected void onLoaded() {
    }

    public boolean loadImageSimple(String url, View targetView) {
        return loadImageSimple(url, targetView, true);
    }

    public boolean loadImageSimple(String url, View targetView, boolean autoUpdate) {
        // Unlike loadImage, any cached bitmap is shown whatever loadState says, and a miss starts
        // an unscaled loadBitmap.
        Bitmap bitmap = cache.get(url);
        boolean success = bitmap != null;
        applyLoadState(targetView, success);
        applyTouchFeedback(targetView);
        if (bitmap != null) {
            showBitmap(targetView, bitmap);
        } else {
            showPlaceholder(targetView);
            if (autoUpdate) {
                if (loadState.canRetry()) {
                    cache.loadBitmap(url, loadState.getListener());
                }
            }
        }
        return success;
    }

    /**
     * Clears the state's listener, drops every reference and sets released so callbacks still
     * pending return early; loadState and cache are null afterwards, so no load call may follow.
     */
    public void release() {
        if (loadState != null) {
            loadState.clearListener();
            loadState = null;
        }
        cache = null;
        callback = null;
        holder = null;
        touchListener = null;
        imageView = null;
        released = true;
    }

}
