/*
 * Renders a friend as a checkable row with an avatar, name, source tag, rank icon, formatted count
 * and invite status, and reports selection changes as events. The constructor and row taps
 * dispatch code 0 with this adapter when the row becomes checked, and row taps dispatch code 1
 * when it becomes unchecked. Avatar taps dispatch code 2 with the friend. The checked field
 * carries the selection across view recycling, and bindView writes it into whichever CheckBox the
 * current view holds. handleAction code 1 sets disabled, which takes effect at the next getView.
 */
package com.elmetia.feed;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.community.FriendItem;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.tools.Toaster;
import com.elmetia.res.Res;

import java.text.DecimalFormat;

public class CheckableUserAdapter extends BaseListItem {
    static class ViewHolder {
        ImageView avatar;
        TextView  name;
        TextView  tag;
        CheckBox  checkBox;
        ImageView rankIcon;
        TextView  status;
        TextView  count;

        View      root;
    }

    public FriendItem item;

    /**
     * This field, not the CheckBox, holds the row's selection, because a recycled view's box may
     * last have shown another row.
     */
    public boolean checked;

    /**
     * Set by event 1; the row then stays checked and can no longer be
     * toggled.
     */
    private boolean disabled;

    public CheckableUserAdapter(FeedPage page, FriendItem item,
            boolean checked) {
        setPage(page);

        this.item = item;

        imageLoader = new ImageViewLoader(this, BitmapHelper.getAvatarCache());
        imageLoader.setPlaceholder(Res.DrawableRes.kt_usercenter_user);

        this.checked = checked;

        if (checked) {
            // A row that starts checked dispatches the same event 0 a tap would, so it is reported
            // before any view is bound.
            dispatchEvent(0, this);
        }
    }

    private ViewHolder createViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.avatar = (ImageView) view
                .findViewById(Res.IdRes.kt_user_avatar);
        holder.name = (TextView) view.findViewById(Res.IdRes.kt_user_name);
        holder.tag = (TextView) view.findViewById(Res.IdRes.kt_user_tag);
        holder.checkBox = (CheckBox) view.findViewById(Res.IdRes.kt_check);
        holder.rankIcon = (ImageView) view.findViewById(Res.IdRes.kt_icon);
        holder.status = (TextView) view.findViewById(Res.IdRes.kt_user_status);
        holder.count = (TextView) view.findViewById(Res.IdRes.kt_user_count);

        holder.root = view;
        return holder;
    }

    private void bindListeners(final ViewHolder holder) {
        holder.avatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchEvent(2, item);
            }
        });

        // A recycled root may still carry a listener from an earlier enabled row, so a disabled
        // row clears both the click and touch listeners explicitly.
        if (disabled) {
            holder.root.setOnClickListener(null);
            holder.root.setOnTouchListener(null);
        } else {
            disabled = false;

            holder.root.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (disabled) {
                        return;
                    }

                    // Rows of type 1 never toggle, and bindView also hides their CheckBox.
                    if (item.type == 1) {
                        return;
                    }

                    // The toggle reads the box's visible state. For example, tapping a checked row
                    // unchecks the box, sets checked to false and dispatches 1 with this adapter.
                    holder.checkBox.setEnabled(true);
                    if (holder.checkBox.isChecked()) {
                        holder.checkBox.setChecked(false);
                        checked = false;
                        dispatchEvent(1, CheckableUserAdapter.this);
                    } else {
                        holder.checkBox.setChecked(true);
                        checked = true;
                        dispatchEvent(0, CheckableUserAdapter.this);
                    }
                }
            });
        }
    }

    private void bindView(ViewHolder holder, boolean bitmapDidLoad) {
        // a disabled user is shown checked but can't be toggled
        if (disabled) {
            checked = false;
            holder.checkBox.setChecked(true);
            holder.checkBox.setEnabled(false);
        } else {
            holder.checkBox.setChecked(checked);
            holder.checkBox.setEnabled(true);
        }

        holder.checkBox.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the box's space in the layout for type 1 rows.
        if (item.type == 1) {
            holder.checkBox.setVisibility(View.INVISIBLE);
        }

        if (item == null || holder == null) {
            return;
        }

        // avatar
        if (!TextUtils.isEmpty(item.avatarUrl)) {
            imageLoader.loadImage(ImageViewLoader.sizedUrl(
                    item.avatarUrl, ImageConfig.LIST_SIZE,
                    ImageConfig.LIST_SIZE), holder.avatar, !bitmapDidLoad);
        } else {
            holder.avatar.setImageResource(Res.DrawableRes.kt_usercenter_user);
        }

        // The icon is first reset to visible with the level drawable, so a recycled view never
        // keeps the previous row's icon. Rank 2 then shows the arrow drawable, rank 1 the level
        // drawable, and any other rank hides the icon.
        int defaultRes = Res.DrawableRes.kt_game_list_total_level;
        holder.rankIcon.setImageResource(defaultRes);
        holder.rankIcon.setVisibility(View.VISIBLE);
        if (item.rank == 2) {
            holder.rankIcon.setImageResource(Res.DrawableRes.kt_usercenter_menu_arrow);
        } else if (item.rank == 1) {
            holder.rankIcon.setImageResource(Res.DrawableRes.kt_game_list_total_level);
        } else {
            holder.rankIcon.setVisibility(View.INVISIBLE);
        }

        // name and tag
        if (item.type == 0) {
            // Type 0 shows only the name and hides the tag. Any other type keeps the same name and
            // puts a resource string in parentheses into the tag view.
            holder.name.setText(item.name);
            holder.tag.setVisibility(View.GONE);
        } else {
            holder.name.setText(item.name);
            holder.tag.setVisibility(View.VISIBLE);
            holder.tag.setText(" ("
                    + AppContext.getContext().getString(Res.ResString.add_friend_from_steam) + ")");
        }

        // The count fills the message_point pattern with a number and a unit string. Below 1, for
        // example 0, it shows "1" with the thousand string. From 1 to 999 it shows the raw number,
        // so 250 gives "250". From 1000 up, the else branch divides by 1000 and uses the
        // thousand_k string.
        if (item.count < 1) {
            holder.count.setText(String.format(Toaster.prepareFormat(AppContext
                    .getContext().getString(Res.ResString.message_point)),
                    "1", AppContext.getContext().getString(
                            Res.ResString.thousand)));
        } else if (item.count < 1000) {
            holder.count.setText(String.format(Toaster.prepareFormat(AppContext
                    .getContext().getString(Res.ResString.message_point)), ""
                    + item.count, AppContext.getContext().getString(
                    Res.ResString.thousand)));
        } else {
            // Example: 2480 becomes 2.48, which "#.#" formats to one decimal as "2.5", while 3000
            // gives "3" because the pattern drops a trailing zero.
            float o = (float) (item.count / 1000.0);
            DecimalFormat fnum = new DecimalFormat("#.#");
            holder.count.setText(String.format(Toaster.prepareFormat(AppContext
                    .getContext().getString(Res.ResString.message_point)),
                    fnum.format(o), AppContext.getContext().getString(
                            Res.ResString.thousand_k)));
        }

        // Set for every row, so a recycled view keeps no status from an earlier row.
        String inviteStatus = null;
        // Only a disabled row gets the has_invite text; every other row passes null, which empties
        // the status view.
        if (disabled) {
            inviteStatus = AppContext.getContext().getString(
                    Res.ResString.has_invite)
                   ;
        }

        holder.status.setText(inviteStatus);
    }

    @Override
    public View getView(View convertView, boolean bitmapDidLoad) {
        View view = null;
        ViewHolder holder = null;
        if (convertView == null) {
            view = LayoutInflater.from(AppContext.getContext()).inflate(
                    Res.LayoutRes.kt_follow_list_item, null);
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
        return item;
    }

    @Override
    public void handleAction(int code, int index, Object obj) {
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
        item = null;
        super.release();
    }
}
