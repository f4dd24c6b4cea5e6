/*
 * Renders a friend matched to a social-network user as a row with an avatar, the friend's
 * nickname, the social user's nickname and an invite button. Avatar taps dispatch event 2 and
 * invite taps dispatch event 1, both passing the FriendModel. handleAction code 1 sets disabled,
 * and the next getView then shows the has_invite text on a disabled button with its click listener
 * removed. release drops both models.
 */
package com.elmetia.feed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.plugin.sns.KTSNSUser;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.community.FriendModel;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.res.Res;

public class SnsUserAdapter extends BaseListItem {
    static class ViewHolder {
        ImageView avatar;
        TextView  name;
        TextView  nickname;
        TextView  inviteButton;
    }

    private FriendModel  member;
    private KTSNSUser snsUser;

    /**
     * Only handleAction code 1 assigns this, and only to true, so once set the row cannot send the
     * invite again.
     */
    private boolean disabled;

    public SnsUserAdapter(FeedPage page, FriendModel member, KTSNSUser snsUser) {
        setPage(page);

        this.member = member;
        this.snsUser = snsUser;

        imageLoader = new ImageViewLoader(this, BitmapHelper.getAvatarCache());
        imageLoader.setPlaceholder(Res.DrawableRes.kt_usercenter_user);
    }

    private ViewHolder createViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.avatar = (ImageView) view.findViewById(Res.IdRes.kt_user_avatar);
        holder.name = (TextView) view.findViewById(Res.IdRes.kt_user_name);
        holder.nickname = (TextView) view.findViewById(Res.IdRes.kt_user_nickname);
        holder.inviteButton = (TextView) view.findViewById(Res.IdRes.kt_friend_invite_button);

        return holder;
    }

    private void bindListeners(final ViewHolder holder) {
        holder.avatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchEvent(2, member);
            }
        });

        // The listener is set or cleared on every bind because a recycled view's button may carry
        // one from another row. A disabled row clears it so the button no longer dispatches.
        if (!disabled) {
        holder.inviteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchEvent(1, member);
            }
        });
        }else {
            holder.inviteButton.setOnClickListener(null);
        }
    }

    private void bindView(ViewHolder holder, boolean bitmapDidLoad) {
        // After release, member is null, so the row keeps whatever it last showed.
        if (member == null || holder == null) {
            return;
        }

        Context context = AppContext.getContext();

        if (!TextUtils.isEmpty(member.headUrl)) {
            imageLoader.loadImage(
                    ImageViewLoader.sizedUrl(member.headUrl, ImageConfig.LIST_SIZE,
                            ImageConfig.LIST_SIZE), holder.avatar, !bitmapDidLoad);
        } else {
            holder.avatar.setImageResource(Res.DrawableRes.kt_usercenter_user);
        }

        holder.name.setText(member.nickname);

        // snsUser has no null guard, so each row must be built with a KTSNSUser.
        holder.nickname.setText(snsUser.getNickname());

        // Both the enabled state and the label follow disabled. When disabled is false, the button
        // is enabled and shows the invite text; when it is true, the button is disabled and shows
        // has_invite.
        holder.inviteButton.setEnabled(disabled?false:true);
        holder.inviteButton.setText(context.getText(disabled?Res.ResString.has_invite:Res.ResString.invite));

    }

    @Override
    public View getView(View convertView, boolean bitmapDidLoad) {
        View view = null;
        ViewHolder holder = null;
        if (convertView == null) {
            view = LayoutInflater.from(AppContext.getContext()).inflate(
                    Res.LayoutRes.kt_feed_invite_search_list_item, null);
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
        return member;
    }

    @Override
    public void handleAction(int code, int index, Object obj) {
        // Only code 1 is handled. The flag shows on screen at the next getView, not immediately.
        switch (code) {
            case 1:
                disabled = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void release() {
        member = null;
        snsUser = null;
        super.release();
    }
}
