/*
 * Mutable flags for one image load: whether it is running or done, plus the BitmapCallback the
 * cache reports to.
 */
package com.elmetia.image;

import com.lanvotec.util.bitmap.BitmapCallback;

public class ImageLoadState {
    private boolean loaded;
    private boolean loading;
    private int maxRetries = 3;
    private int retryCount;
    private BitmapCallback listener;

    public BitmapCallback getListener() {
        return listener;
    }

    public void setListener(BitmapCallback listener) {
        this.listener = listener;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * True when no load is running and retryCount is at most maxRetries; with maxRetries at 3,
     * counts 0 through 3 allow another load.
     */
    public boolean canRetry() {
        return !isLoading() && retryCount <= maxRetries;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    public void clearListener() {
        listener = null;
    }

}
