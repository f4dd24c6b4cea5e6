/*
 * Builds one list row for a user, with avatar, nickname, a fixed description and an action button,
 * and turns taps into events for the page. getView inflates or reuses the row, bindData fills it,
 * and bindClicks attaches three handlers. The action button sends event 1 with the UserModel, the
 * avatar sends event 3 with its inner profile, and a long press on the row sends event 4 with the
 * UserModel. After release the model is null, so bindData leaves the row unchanged.
 */
package com.elmetia.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.community.UserModel;
import com.elmetia.res.Res;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.tools.Toaster;

public class UserFeedCell extends BaseListItem {
    protected UserModel user;

    public UserFeedCell(UserModel userModel, FeedPage panel) {
        setPage(panel);
        user = userModel;
        imageLoader = new ImageViewLoader(this, BitmapHelper.getAvatarCache());
        imageLoader.setPlaceholder(Res.DrawableRes.default_avatar);
    }

    private ViewHolder createHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.avatar = (ImageView) convertView.findViewById(Res.IdRes.avatar);
        holder.name = (TextView) convertView.findViewById(Res.IdRes.nickname);
        holder.desc = (TextView) convertView.findViewById(Res.IdRes.description);
        holder.action = (TextView) convertView.findViewById(Res.IdRes.action_button);
        // The button is made visible once, when the row's child views are first looked up.
        holder.action.setVisibility(View.VISIBLE);
        holder.itemView = convertView;
        return holder;
    }

    private void bindClicks(ViewHolder holder) {
        holder.action.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchEvent(1, user);
            }
        });

        holder.avatar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // user.user is read at tap time, so this event carries the inner profile rather
                // than the wrapper sent by the other two handlers.
                dispatchEvent(3, user.user);
            }
        });

        holder.itemView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dispatchEvent(4, user);
                // Returning false tells Android the long press was not consumed.
                return false;
            }
        });
    }

    private void bindData(ViewHolder holder, boolean pause) {
        if (user == null || holder == null) {
            return;
        }
        // The avatar is loaded only when a profile exists and Toaster.isEmpty reports its headUrl
        // as not empty; otherwise the default drawable replaces any image left on a recycled row.
        if (user.user != null && !Toaster.isEmpty(user.user.headUrl)) {
            imageLoader.loadImage(ImageViewLoader.sizedUrl(user.user.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize),
                    holder.avatar, !pause);
        } else {
            holder.avatar.setImageResource(Res.DrawableRes.default_avatar);
        }

        // Like the avatar check above, a missing profile clears the name so recycled rows are reset.
        holder.name.setText(user.user != null ? user.user.nickname : "");
        // TextView.setText with an int loads that string resource, so every row gets the same
        // description.
        holder.desc.setText(Res.ResString.user_description);
        Context context = AppContext.getContext();

    }

    @Override
    public View getView(View v, boolean pause) {
        ViewHolder holder;
        if (v == null) {
            v = LayoutInflater.from(AppContext.getContext()).inflate(Res.LayoutRes.user_feed_item, null);
            holder = createHolder(v);
            v.setTag(holder);
        } else {
            // The tag is cast without a check, so a recycled view must have been inflated by this
            // class.
            holder = ((ViewHolder) v.getTag());
        }

        bindData(holder, pause);
        bindClicks(holder);

        return v;
    }

    static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView desc;
        TextView action;
        View itemView;
    }

    @Override
    public void release() {
        user = null;
        super.release();
    }

    @Override
    public FeedModel getModel() {
        // The UserModel itself is returned as the row's FeedModel.
        return user;
    }

}
