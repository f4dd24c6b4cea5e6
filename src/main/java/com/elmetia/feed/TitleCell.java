/*
 * Shows a friend row with a small avatar, the friend's nickname and score. getView inflates
 * titleItem or reuses a row through a TitleHolder tag, binds data and then attaches one shared
 * listener to both the avatar and the whole row. Either click dispatches event 1 with the friend.
 * release drops the friend and releases the avatar loader.
 */
package com.elmetia.feed;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.community.FriendModel;
import com.elmetia.res.Res.DrawableRes;
import com.elmetia.res.Res.IdRes;
import com.elmetia.res.Res.LayoutRes;
import com.elmetia.image.ImageViewLoader;

/**
 * 单个好友的cell，显示好友头像、好友名字和数值。
 */
public class TitleCell extends BaseListItem {
    /**
     * The friend shown in the row; release sets it to null.
     */
    private FriendModel item;
    /**
     * Created lazily and shared by the icon and the root view.
     */
    private View.OnClickListener clickListener;

    public TitleCell(FeedPage page, FriendModel item, int position) {
        setPage(page);
        this.item = item;
        // imageLoader is the inherited field; here it gets the thumbnail cache and the avatar
        // placeholder.
        imageLoader = new ImageViewLoader(this, BitmapHelper.getThumbnailCache());
        imageLoader.setPlaceholder(DrawableRes.avatarPlaceholder);
    }

    /**
     * Holds the row's subviews, looked up by the title-specific ids.
     */
    static class TitleHolder {
        View rootView;
        ImageView iconView;
        TextView titleView;
        TextView countView;
    }

    private TitleHolder createHolder(View convertView) {
        TitleHolder h = new TitleHolder();
        h.rootView = convertView;
        h.iconView = (ImageView) convertView.findViewById(IdRes.titleIcon);
        h.titleView = (TextView) convertView.findViewById(IdRes.titleName);
        h.countView = (TextView) convertView.findViewById(IdRes.titleCount);

        return h;
    }

    private void bindListeners(TitleHolder h) {
        // The same listener object goes on both views, so both clicks behave the same.
        View.OnClickListener clickListener = getClickListener();
        h.iconView.setOnClickListener(clickListener);
        h.rootView.setOnClickListener(clickListener);
    }

    private void bindData(TitleHolder h, boolean isScrolling) {
        if (item != null) {
            String labelData = item.label;
            boolean showLabelView = (labelData != null && "".equals(labelData));
            if (showLabelView) {
            }
            // The score is concatenated with an empty string to make the text for setText.
            h.countView.setText("" + item.score);
            h.titleView.setText(item.nickname);
            if (!TextUtils.isEmpty(item.headUrl)) {

                // The avatar uses SMALL_ICON_SIZE, smaller than the iconSize the other cells use,
                // and the loader receives false while the list is scrolling.
                imageLoader.loadImage(ImageViewLoader.sizedUrl(item.headUrl,
                                            ImageConfig.SMALL_ICON_SIZE,
                                            ImageConfig.SMALL_ICON_SIZE),
                                            h.iconView,
                                            !isScrolling);
            } else {
                // The placeholder is set explicitly so a reused row does not keep the previous
                // friend's avatar.
                h.iconView.setImageResource(DrawableRes.avatarPlaceholder);
            }
        }
    }

    private View.OnClickListener getClickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The friend is read when clicked, so the payload is null after release.
                    dispatchEvent(1, item);
                }
            };
        }
        return clickListener;
    }

    @Override
    public View getView(View reuseView, boolean isScrolling) {
        View contentView = null;
        TitleHolder holder = null;
        // A reused view's tag is cast to TitleHolder without a type check.
        if (reuseView == null) {
            contentView = LayoutInflater.from(AppContext.getContext()).inflate(LayoutRes.titleItem, null);
            holder = createHolder(contentView);
            contentView.setTag(holder);
        } else {
            contentView = reuseView;
            holder = (TitleHolder) contentView.getTag();
        }
        bindData(holder, isScrolling);
        bindListeners(holder);
        return contentView;
    }

    @Override
    public FeedModel getModel() {
        return this.item;
    }

    @Override
    public void release() {
        item = null;
        // The inherited loader is released and nulled before the superclass release runs.
        if (imageLoader != null) {
            imageLoader.release();
            imageLoader = null;
        }
        super.release();
    }
}
