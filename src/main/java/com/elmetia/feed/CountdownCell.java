/*
 * Shows a friend row with the friend's avatar, nickname, formatted last-like time and a badge. The
 * badge is updated only when the user is logged in, the cell was built with showCountdown, and
 * BadgeManager reports badge 16 visible; it appears when the friend's lastLikeDate is later than
 * the start time given at construction. getView inflates or reuses a row through a CountdownHolder
 * tag, binds data and then attaches the row listener. A click dispatches event 1 with the friend.
 */
package com.elmetia.feed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BadgeManager;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.community.FriendModel;
import com.elmetia.res.Res.DrawableRes;
import com.elmetia.res.Res.IdRes;
import com.elmetia.res.Res.LayoutRes;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.tools.Tools;

/**
 * 单个好友的cell，显示好友头像、好友名字、角标和时间。
 */
public class CountdownCell extends BaseListItem {
    /**
     * The friend shown in the row; release sets it to null, after which bindData binds nothing.
     */
    private FriendModel item;
    private View.OnClickListener clickListener;
    /**
     * Reference time for the badge, taken from playingTime in the constructor.
     */
    private long startTime;
    private boolean showCountdown;

    /**
     * imageLoader is the inherited field; here it gets the thumbnail cache and the avatar
     * placeholder.
     */
    public CountdownCell(FriendModel item, FeedPage page, long playingTime, boolean showCountdown) {
        startTime = playingTime;
        this.showCountdown = showCountdown;
        setPage(page);

        this.item = item;
        imageLoader = new ImageViewLoader(this, BitmapHelper.getThumbnailCache());
        imageLoader.setPlaceholder(DrawableRes.avatarPlaceholder);
    }

    /**
     * Holds the row's subviews; countView is found under the itemSubtitle id.
     */
    static class CountdownHolder {
        View rootView;
        ImageView badgeView;
        ImageView iconView;
        TextView titleView;
        TextView countView;
    }

    private CountdownHolder createHolder(View convertView) {
        CountdownHolder h = new CountdownHolder();
        h.rootView = convertView;
        h.badgeView = (ImageView) convertView.findViewById(IdRes.itemBadge);
        h.iconView = (ImageView) convertView.findViewById(IdRes.itemIcon);
        h.titleView = (TextView) convertView.findViewById(IdRes.itemTitle);
        h.countView = (TextView) convertView.findViewById(IdRes.itemSubtitle);

        return h;
    }

    private void bindListeners(CountdownHolder h) {
        // Reattached on every getView because a reused row may carry another cell's listener.
        h.rootView.setOnClickListener(getClickListener());
    }

    private void bindData(CountdownHolder h, boolean isScrolling) {
        if (item != null) {
            Context context = AppContext.getContext();
            h.titleView.setText(item.nickname);
            // When not logged in, or when showCountdown is false, badge visibility is not touched,
            // so a reused row keeps whatever an earlier binding set.
            if (LoginManager.isLoggedIn()) {
                if (this.showCountdown) {
                    long startTime = this.startTime;
                    if (BadgeManager.isBadgeVisible(16)) {
                        // The badge shows only for a strictly later date. For example,
                        // lastLikeDate 1500 and startTime 1000 give 500 > 0, so it is visible;
                        // equal values hide it.
                        boolean showBadge = item.lastLikeDate - startTime > 0;
                        h.badgeView.setVisibility(showBadge ? View.VISIBLE : View.GONE);
                    } else {
                        h.badgeView.setVisibility(View.GONE);
                    }
                }
            }

            // The time text comes from lastLikeDateMillis, a different field from the lastLikeDate
            // the badge compares.
            h.countView.setText("" + Tools.formatTime(context, item.lastLikeDateMillis));
            if (!TextUtils.isEmpty(item.headUrl)) {

                // The avatar is sized to iconSize square, and the loader receives false while the
                // list is scrolling.
                imageLoader.loadImage(ImageViewLoader.sizedUrl(item.headUrl,
                                            ImageConfig.iconSize,
                                            ImageConfig.iconSize),
                                            h.iconView,
                                            !isScrolling);
            } else {
                // The placeholder is set explicitly so a reused row does not show the previous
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
                    // The friend is read from the field when clicked, so the payload is null after
                    // release.
                    dispatchEvent(1, item);
                }
            };
        }
        return clickListener;
    }

    @Override
    public View getView(View reuseView, boolean isScrolling) {
        View contentView = null;
        CountdownHolder holder = null;
        // A reused view's tag is cast to CountdownHolder without a type check.
        if (reuseView == null) {
            contentView = LayoutInflater.from(AppContext.getContext()).inflate(LayoutRes.countdownItem, null);
            holder = createHolder(contentView);
            contentView.setTag(holder);
        } else {
            contentView = reuseView;
            holder = (CountdownHolder) contentView.getTag();
        }
        // Data is bound before listeners here; the two steps do not depend on each other.
        bindData(holder, isScrolling);
        bindListeners(holder);
        return contentView;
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
