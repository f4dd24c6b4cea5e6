/*
 * Builds one list row that shows a friend's avatar and nickname and reports taps on it. getView
 * either reuses a recycled view whose tag holds this class's ViewHolder or inflates a new row and
 * caches its child views in a fresh holder. bindData then fills the row, and bindClicks attaches
 * the tap handler, which records an analytics event and dispatches event 1 with the friend. After
 * release the friend is null, so bindData leaves the row unchanged.
 */
package com.elmetia.feed;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.community.FriendModel;
import com.elmetia.res.Res;
import com.elmetia.image.ImageViewLoader;

public class FriendFeedCell extends BaseListItem {
    protected FriendModel friend;

    public FriendFeedCell(FeedPage panel, FriendModel friendModel) {
        setPage(panel);
        friend = friendModel;
        // The loader reads from the shared avatar cache and shows the default avatar drawable as
        // its placeholder.
        imageLoader = new ImageViewLoader(this, BitmapHelper.getAvatarCache());
        imageLoader.setPlaceholder(Res.DrawableRes.default_avatar);
    }

    private ViewHolder createHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.avatar = (ImageView) convertView.findViewById(Res.IdRes.avatar);
        holder.name = (TextView) convertView.findViewById(Res.IdRes.nickname);
        holder.itemView = convertView;
        return holder;
    }

    private void bindClicks(ViewHolder holder) {
        holder.itemView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.recordEvent(AppContext.getContext(), "elmetia_community_friend_detail", null);
                // friend is read when the row is tapped, not when it is bound, so the event
                // carries whatever the field holds at that moment.
                dispatchEvent(1, friend);
            }
        });
    }

    private void bindData(ViewHolder holder, boolean pause) {
        if (friend == null || holder == null) {
            return;
        }
        if (!TextUtils.isEmpty(friend.headUrl)) {
            // sizedUrl gets avatarSize for both width and height, and the loader gets true only
            // when the list is not paused.
            imageLoader.loadImage(ImageViewLoader.sizedUrl(friend.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize),
                    holder.avatar, !pause);
        } else {
            // Resetting the image keeps a recycled row from showing the previous friend's avatar
            // when this friend has no head URL.
            holder.avatar.setImageResource(Res.DrawableRes.default_avatar);
        }

        holder.name.setText(friend.nickname);
    }

    @Override
    public View getView(View v, boolean pause) {
        ViewHolder holder = null;
        if (v != null) {

            Object tag = v.getTag();
            // A recycled view with a null tag is not reused; a new view is inflated
            // instead, so the holder is never null.
            if (tag != null && ViewHolder.class.equals(tag.getClass())) {
                holder = (ViewHolder) v.getTag();
            } else
                v = null;
        }

        if (v == null) {
            v = LayoutInflater.from(AppContext.getContext()).inflate(Res.LayoutRes.friend_feed_item, null);
            holder = createHolder(v);
            v.setTag(holder);
        }

        bindData(holder, pause);
        // The listener is attached on every call, replacing any listener left on a recycled view.
        bindClicks(holder);

        return v;
    }

    static class ViewHolder {
        ImageView avatar;
        TextView name;
        View itemView;
    }

    @Override
    public void release() {
        friend = null;
        super.release();
    }

    @Override
    public FeedModel getModel() {
        // This row exposes no FeedModel, so callers of getModel get null.
        return null;
    }

}
