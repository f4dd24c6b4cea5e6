/*
 * Renders a reward item as a row with a rounded icon, its name and an "x"-prefixed value. The
 * constructor installs a loader subclass that rounds each loaded bitmap's corners before passing
 * it to the normal display path. getView inflates kt_feed_rewarditem_list_item or reuses the
 * tagged holder, and bindView then fills the three views. getModel returns null, and handleAction
 * ignores every code.
 */
package com.elmetia.feed;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.open.KTRewardItem;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.res.Res;

@SuppressLint("NewApi")
public class RewardItemAdapter extends BaseListItem {

    static class ViewHolder {
        ImageView icon;
        TextView  name;
        TextView  value;
    }

    public KTRewardItem reward;

    public RewardItemAdapter(KTRewardItem item) {
        this.reward = item;

        imageLoader = new ImageViewLoader(this, BitmapHelper.getAvatarCache()) {
            @Override
            protected void showBitmap(View view, Bitmap bitmap) {
                // Every loaded icon is rounded here with a corner radius of 7. The default reward
                // drawable set in bindView does not pass through this path.
                super.showBitmap(view,
                        BitmapUtil.getRoundedCornerBitmap(bitmap, 7f));
            }
        };
    }

    private ViewHolder createViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) view
                .findViewById(Res.IdRes.kt_reward_item_icon);
        holder.name = (TextView) view
                .findViewById(Res.IdRes.kt_reward_item_name);
        holder.value = (TextView) view
                .findViewById(Res.IdRes.kt_reward_item_value);

        return holder;
    }

    private void bindListeners(final ViewHolder holder) {
    }

    /**
     * There is no null guard on reward here, so bindView must not run after release has cleared
     * it.
     */
    private void bindView(ViewHolder holder, boolean bitmapDidLoad) {
        // reward icon
        if (reward.getIcon() != null && !"".equals(reward.getIcon())) {
            // An icon URL that is null or empty falls back to the default reward drawable. This
            // loader has no placeholder set.
            imageLoader.loadImage(ImageViewLoader.sizedUrl(reward.getIcon(),
                    ImageConfig.LIST_SIZE, ImageConfig.LIST_SIZE), holder.icon,
                    !bitmapDidLoad);
        } else {
            holder.icon.setImageResource(Res.DrawableRes.kt_reward_item_default);
        }

        // config reward name and value
        holder.name.setText(reward.getName());
        // The value is concatenated after "x", so a value of 5 shows as "x5".
        holder.value.setText("x" + reward.getValue());
    }

    @Override
    public View getView(View convertView, boolean bitmapDidLoad) {
        View view = null;
        ViewHolder holder = null;
        if (convertView == null) {
            view = LayoutInflater.from(AppContext.getContext()).inflate(
                    Res.LayoutRes.kt_feed_rewarditem_list_item, null);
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
        return null;
    }

    @Override
    public void handleAction(int code, int index, Object obj) {
    }

    @Override
    public void release() {
        reward = null;
        super.release();
    }
}
