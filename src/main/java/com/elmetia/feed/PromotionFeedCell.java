/*
 * Shows one promoted game in a list, with its icon, name and description, and opens its download
 * link when the icon or the download button is tapped. The game and the image loader come through
 * ImageCell, and the row's position is kept only so it can be reported. getView inflates or reuses
 * a row, bindData fills it, and bindListeners routes both taps to openGame. openGame records an
 * analytics event with the download method and the position, then hands the download URL to
 * Toaster.openUrl.
 */
package com.elmetia.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.community.GameModel;
import com.elmetia.res.Res;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.tools.Toaster;
import com.elmetia.widget.TouchListener;

import java.util.HashMap;

public class PromotionFeedCell extends ImageCell {
    /**
     * Adds the text views and the download button to the inherited holder, whose imageView shows
     * the game icon.
     */
    class ViewHolder extends ImageHolder {
        TextView title;
        TextView subtitle;
        ImageView downloadButton;
    }

    /**
     * Index given at construction and sent as the "at" value of the analytics event.
     */
    private int position;

    public PromotionFeedCell(GameModel image, int position) {
        super(image);
        this.position = position;
        imageLoader = new ImageViewLoader(this, BitmapHelper.getAvatarCache());
        imageLoader.setPlaceholder(Res.DrawableRes.game_icon_placeholder);
    }

    private ViewHolder createHolder(View convertView) {
        Context context = AppContext.getContext();
        ViewHolder holder = new ViewHolder();
        holder.imageView = (ImageView) convertView.findViewById(Res.IdRes.game_icon);
        holder.title = (TextView) convertView.findViewById(Res.IdRes.game_name);
        holder.subtitle = (TextView) convertView.findViewById(Res.IdRes.game_description);
        holder.downloadButton = (ImageView) convertView.findViewById(Res.IdRes.game_download);
        return holder;
    }

    private void bindListeners(ViewHolder holder) {
        if (holder != null) {
            holder.downloadButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    openGame();
                }
            });
            holder.downloadButton.setOnTouchListener(new TouchListener());

            holder.imageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    openGame();
                }
            });
        }
    }

    private void bindData(ViewHolder holder, boolean pause) {
        if (image == null || holder == null) {
            return;
        }

        // A null or empty iconUrl skips the load, so no icon request is made for that game.
        if (image.iconUrl != null && !"".equals(image.iconUrl)) {
            imageLoader.loadImage(ImageViewLoader.sizedUrl(image.iconUrl, ImageConfig.avatarSize, ImageConfig.avatarSize),
                    holder.imageView, !pause);
        }
        // String concatenation turns a null name or description into the text "null" rather than
        // throwing.
        holder.title.setText("" + image.name);
        holder.subtitle.setText("" + image.description);
    }

    @Override
    public View getView(View convertView, boolean pause) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(AppContext.getContext()).inflate(Res.LayoutRes.promotion_game_item, null);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        } else {
            // The recycled view's tag is cast without a check, so the view must come from this
            // class's layout or the cast throws ClassCastException.
            holder = (ViewHolder) convertView.getTag();
        }

        bindData(holder, pause);
        bindListeners(holder);
        return convertView;
    }

    public void openGame() {
        if (image != null) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("download", "browser");
            // The position is sent as text, so position 3 is recorded as "3".
            data.put("at", "" + position);
            Analytics.recordEvent(AppContext.getContext(), "elmetia_cross_promotion_more_game", data);
            Toaster.openUrl(image.downloadUrl);
        }
    }

}
