/*
 * Renders one community activity row: a new topic, a reply, or a like on either, with the author's
 * avatar, name, time, text and at most one visible thumbnail. bindData first picks a layout by
 * whether the row carries a topic, then by the type string ("topic", "reply", "like_topic" or
 * "like_reply"). Later steps overwrite earlier ones, so the order of its blocks decides what ends
 * up shown. getView reuses or inflates the row, then runs bindData and bindClicks on the same
 * holder. Taps dispatch event 0 with the user, event 1 with the topic and event 2 with an image
 * URL, and release frees both loaders and drops the data.
 */
package com.elmetia.feed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.community.TopicModel;
import com.elmetia.res.Res;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.tools.Tools;
import com.elmetia.widget.NoClickStateImageView;

@SuppressLint("ResourceAsColor")
public class TopicFeedCell extends BaseListItem {
    /**
     * Holds the same panel that is passed to setPage; release clears it.
     */
    FeedPage feed;
    /**
     * Static, so every TopicFeedCell shares one value: each constructor overwrites it from the
     * feed_default_text string, and release sets it to null for all instances.
     */
    private static String placeholderText;
    private static String lastText;
    private TopicModel topicData;
    /**
     * Two loaders are kept because avatars and thumbnails come from separate caches with different
     * placeholders.
     */
    private ImageViewLoader avatarLoader;
    private ImageViewLoader thumbnailLoader;

    public TopicFeedCell(FeedPage panel, TopicModel topicModel) {
        setPage(panel);
        feed = panel;
        topicData = topicModel;
        Context context = AppContext.getContext();
        avatarLoader = new ImageViewLoader(this, BitmapHelper.getAvatarCache());
        avatarLoader.setPlaceholder(Res.DrawableRes.default_avatar);
        thumbnailLoader = new ImageViewLoader(this, BitmapHelper.getThumbnailCache());
        thumbnailLoader.setPlaceholder(Res.DrawableRes.image_placeholder);
        placeholderText = context.getString(Res.ResString.feed_default_text);
    }

    private ViewHolder createHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.itemView = convertView;
        Context context = AppContext.getContext();
        holder.avatar = (ImageView) convertView.findViewById(Res.IdRes.avatar);
        holder.name = (TextView) convertView.findViewById(Res.IdRes.feed_nickname);
        holder.time = (TextView) convertView.findViewById(Res.IdRes.feed_time);
        holder.content = (TextView) convertView.findViewById(Res.IdRes.feed_content);
        holder.imageContainer = (ViewGroup) convertView.findViewById(Res.IdRes.feed_image_container);
        holder.replyImage = (ImageView) convertView.findViewById(Res.IdRes.feed_reply_image);
        holder.extraImage = (ImageView) convertView.findViewById(Res.IdRes.feed_extra_image);
        holder.bottomBar = (LinearLayout) convertView.findViewById(Res.IdRes.feed_bottom_bar);
        holder.footer = (RelativeLayout) convertView.findViewById(Res.IdRes.feed_footer);
        holder.title = (TextView) convertView.findViewById(Res.IdRes.feed_title);
        holder.action = (TextView) convertView.findViewById(Res.IdRes.feed_action);

        // Each of the five thumbnail views is a square of feed_image_size pixels per side, with
        // feed_image_margin on all four sides.
        int defaultWidth = context.getResources().getDimensionPixelSize(Res.DimenRes.feed_image_size);
        holder.images = new ImageView[5];
        for (int i = 0; i < 5; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(defaultWidth, defaultWidth);
            // The views are built in code and appended to imageContainer, so running createHolder
            // again on the same view would add five more.
            NoClickStateImageView img = new NoClickStateImageView(context);
            img.setBackgroundResource(Res.DrawableRes.image_placeholder);
            img.setScaleType(ScaleType.CENTER_CROP);
            int margin = context.getResources().getDimensionPixelSize(Res.DimenRes.feed_image_margin);
            params.setMargins(margin, margin, margin, margin);
            img.setLayoutParams(params);
            holder.imageContainer.addView(img);
            holder.images[i] = img;
        }

        return holder;
    }

    private void bindClicks(ViewHolder holder) {
        if (holder == null) {
            return;
        }

        // Tapping the avatar dispatches event 0 with the topic's user, read at tap time.
        holder.avatar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dispatchEvent(0, topicData.user);
            }
        });
        // The whole row uses one lazily created listener per cell instead of a new one on every
        // bind.
        holder.itemView.setOnClickListener(getMoreClickListener());
    }

    @SuppressLint("ResourceAsColor")
    private void bindData(ViewHolder holder, boolean pause) {
        if (topicData == null || holder == null) {
            return;
        }

        Context context = AppContext.getContext();
        if (topicData.topic != null) {

            if (topicData.topic.createTime != 0) {
                // The time is set only when the topic's createTime is non-zero, but the value
                // formatted is topicData.time multiplied by 1000, so 60 becomes 60000 before
                // Tools.formatTime.
                holder.time.setText("" + Tools.formatTime(context, Long.valueOf(topicData.time) * 1000));
            }
            // With topic text, the title holds that text and the content, reply image and footer
            // are hidden; later steps may change these again.
            if (!TextUtils.isEmpty(topicData.topic.content)) {
                holder.title.setText(topicData.topic.content);
                holder.time.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);
                holder.replyImage.setVisibility(View.GONE);
                holder.footer.setVisibility(View.GONE);
                holder.title.setVisibility(View.VISIBLE);
                holder.action.setVisibility(View.VISIBLE);
            } else {
                holder.time.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);
                holder.replyImage.setVisibility(View.GONE);
                holder.title.setVisibility(View.VISIBLE);
                holder.action.setVisibility(View.VISIBLE);
                holder.footer.setVisibility(View.GONE);
                // Without topic text, a topic that has images hides the title, while one with
                // neither text nor images shows the feed_no_text string.
                if (topicData.topic.images != null && topicData.topic.images.size() > 0) {
                    holder.title.setVisibility(View.GONE);
                } else {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(AppContext.getContext().getResources().getString(Res.ResString.feed_no_text));
                }
            }
            // Runs only for a reply that has text; it chooses where the reply's first image goes
            // and narrows the name when an image is shown.
            if (topicData.reply != null && !TextUtils.isEmpty(topicData.reply.content)) {
                if (topicData.reply.images != null && topicData.reply.images.size() > 0) {
                    String urlExtra = topicData.reply.images.get(0);
                    if (urlExtra != null && !"".equals(urlExtra)) {
                        // For "like_reply" the reply image goes in replyImage and extraImage is
                        // hidden; every other type puts it in extraImage.
                        if (topicData.type.equals("like_reply")) {
                            holder.extraImage.setVisibility(View.GONE);
                            holder.replyImage.setVisibility(View.VISIBLE);
                            // sizedUrl gets 120 for width and height, and the loader gets true
                            // only when the list is not paused.
                            thumbnailLoader.loadImage(ImageViewLoader.sizedUrl(urlExtra, 120, 120), holder.replyImage, !pause);
                        } else {
                            holder.extraImage.setVisibility(View.VISIBLE);
                            thumbnailLoader.loadImage(ImageViewLoader.sizedUrl(urlExtra, 120, 120), holder.extraImage, !pause);
                        }
                        holder.extraImage.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dispatchEvent(2,
                                        topicData.reply.images.get(0));
                            }
                        });
                        // A visible thumbnail takes room in the row, so the nickname gets the
                        // narrower max width.
                        holder.name.setMaxWidth(AppContext.getContext().getResources()
                                .getDimensionPixelSize(Res.DimenRes.feed_name_max_width_narrow));

                    } else {
                        holder.extraImage.setVisibility(View.GONE);
                        holder.name.setMaxWidth(AppContext.getContext().getResources()
                                .getDimensionPixelSize(Res.DimenRes.feed_name_max_width));
                    }

                } else {
                    holder.extraImage.setVisibility(View.GONE);
                    holder.name.setMaxWidth(AppContext.getContext().getResources()
                            .getDimensionPixelSize(Res.DimenRes.feed_name_max_width));
                }

            }

            // Runs after the reply block and can overwrite its visibility settings, its extraImage
            // listener and the name width; without a usable topic image it hides both thumbnails.
            if (topicData.topic.images != null && topicData.topic.images.size() > 0) {
                String urlReply = topicData.topic.images.get(0);
                if (urlReply != null && !"".equals(urlReply)) {
                    // "topic" rows show the topic image in extraImage, other types except
                    // "like_reply" show it in replyImage, and "like_reply" keeps the reply image
                    // set above.
                    if (topicData.type.equals("topic")) {
                        holder.extraImage.setVisibility(View.VISIBLE);
                        thumbnailLoader.loadImage(ImageViewLoader.sizedUrl(urlReply, 120, 120), holder.extraImage, !pause);
                    } else {
                        if (!topicData.type.equals("like_reply")) {
                            holder.replyImage.setVisibility(View.VISIBLE);
                            thumbnailLoader.loadImage(ImageViewLoader.sizedUrl(urlReply, 120, 120), holder.replyImage, !pause);
                        }
                    }
                    // Both listeners pick the URL at tap time: replyImage sends the reply's first
                    // image for "like_reply", extraImage sends it for "reply", and otherwise each
                    // sends the topic's first image, all as event 2.
                    holder.replyImage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (topicData.type.equals("like_reply")) {
                                dispatchEvent(2, topicData.reply.images.get(0));
                            } else {
                                dispatchEvent(2, topicData.topic.images.get(0));
                            }
                        }
                    });
                    holder.extraImage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (topicData.type.equals("reply")) {
                                dispatchEvent(2, topicData.reply.images.get(0));
                            } else {
                                dispatchEvent(2, topicData.topic.images.get(0));
                            }
                        }
                    });
                    holder.name.setMaxWidth(AppContext.getContext().getResources()
                            .getDimensionPixelSize(Res.DimenRes.feed_name_max_width_narrow));
                } else {
                    holder.replyImage.setVisibility(View.GONE);
                    holder.extraImage.setVisibility(View.GONE);
                    holder.name.setMaxWidth(AppContext.getContext().getResources()
                            .getDimensionPixelSize(Res.DimenRes.feed_name_max_width));
                }

            } else {
                holder.extraImage.setVisibility(View.GONE);
                holder.replyImage.setVisibility(View.GONE);
                holder.name.setMaxWidth(AppContext.getContext().getResources()
                        .getDimensionPixelSize(Res.DimenRes.feed_name_max_width));
            }

            // The type-specific layout runs last on the topic path; for "topic" it hides the
            // footer, replyImage and content even if an earlier step showed them.
            if (topicData.type.equals("topic")) {
                holder.footer.setVisibility(View.GONE);
                holder.replyImage.setVisibility(View.GONE);
                holder.content.setVisibility(View.GONE);
                holder.action.setText(AppContext.getContext().getResources().getString(Res.ResString.feed_action_topic));
            } else if (topicData.type.equals("reply")) {
                holder.footer.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.VISIBLE);
                holder.action.setText(AppContext.getContext().getResources().getString(Res.ResString.feed_action_reply));
                // A reply with images brings extraImage back after the topic block may have hidden
                // it.
                if (topicData.reply != null && topicData.reply.images != null && topicData.reply.images.size() > 0) {
                    holder.extraImage.setVisibility(View.VISIBLE);
                }
                // Without a reply there is no text to show, so the no-text layout is applied.
                if (topicData.reply == null) {
                    holder.title.setVisibility(View.GONE);
                    holder.content
                            .setText(AppContext.getContext().getResources().getString(Res.ResString.feed_no_text));
                }
            } else if (topicData.type.equals("like_topic")) {
                holder.footer.setVisibility(View.VISIBLE);
                holder.extraImage.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);
                if (topicData.topic != null) {
                    if (!TextUtils.isEmpty(topicData.topic.content)) {
                        holder.content.setText(topicData.topic.content);
                    } else {
                        if (topicData.topic.images != null && topicData.topic.images.size() > 0) {
                            holder.content.setText("");
                        } else {
                            holder.content.setText(AppContext.getContext().getResources()
                                    .getString(Res.ResString.feed_no_text));
                        }
                    }
                    holder.time.setVisibility(View.VISIBLE);
                    holder.action.setVisibility(View.VISIBLE);
                }
                holder.action.setText(AppContext.getContext().getResources().getString(Res.ResString.feed_action_like_topic));
            }
        } else {
            // Without a topic, the time is always set and both thumbnails and the footer start
            // hidden; the type then decides which text view carries the placeholder.
            holder.time.setText("" + Tools.formatTime(context, Long.valueOf(topicData.time) * 1000));
            holder.replyImage.setVisibility(View.GONE);
            holder.extraImage.setVisibility(View.GONE);
            holder.footer.setVisibility(View.GONE);
            if (topicData.type.equals("topic")) {
                holder.title.setVisibility(View.VISIBLE);
                if (topicData.topic != null) {
                    if (topicData.topic.images != null && topicData.topic.images.size() > 0) {
                        // An image-only topic gets an empty title rather than the placeholder
                        // text.
                        holder.title.setText("");
                    } else {
                        holder.title.setText(AppContext.getContext().getResources().getString(Res.ResString.feed_no_text));
                    }
                } else {
                    holder.title.setText(AppContext.getContext().getResources().getString(Res.ResString.feed_no_text));
                }

                holder.action.setText(AppContext.getContext().getResources().getString(Res.ResString.feed_action_topic));
            } else if (topicData.type.equals("reply")) {
                holder.footer.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);
                holder.action.setText(AppContext.getContext().getResources().getString(Res.ResString.feed_action_reply));
                if (topicData.topic != null) {
                    if (topicData.reply.images != null && topicData.reply.images.size() > 0) {
                        holder.content.setText("");
                    } else {
                        holder.content
                                .setText(AppContext.getContext().getResources().getString(Res.ResString.feed_no_text));
                    }
                } else {
                    holder.content.setText(AppContext.getContext().getResources().getString(Res.ResString.feed_no_text));
                }
            } else if (topicData.type.equals("like_topic")) {
                holder.footer.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);
                if (topicData.topic != null) {
                    if (topicData.topic.images != null && topicData.topic.images.size() > 0) {
                        holder.content.setText("");
                    } else {
                        holder.content.setText(AppContext.getContext().getResources().getString(Res.ResString.feed_no_text));
                    }
                    holder.time.setVisibility(View.VISIBLE);
                    holder.action.setVisibility(View.VISIBLE);
                } else {
                    holder.content.setText(AppContext.getContext().getResources().getString(Res.ResString.feed_no_text));
                }
                holder.action.setText(AppContext.getContext().getResources().getString(Res.ResString.feed_action_like_topic));
            } else if (topicData.type.equals("like_reply")) {
                holder.footer.setVisibility(View.VISIBLE);
                holder.extraImage.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);
                if (topicData.reply != null) {
                    if (topicData.reply.images != null && topicData.reply.images.size() > 0) {
                        holder.content.setText("");
                    } else {
                        holder.content
                                .setText(AppContext.getContext().getResources().getString(Res.ResString.feed_no_text));
                    }
                } else {
                    holder.content.setText(AppContext.getContext().getResources().getString(Res.ResString.feed_no_text));
                }
                holder.time.setVisibility(View.VISIBLE);
                holder.action.setVisibility(View.VISIBLE);
                holder.action.setText(AppContext.getContext().getResources().getString(Res.ResString.feed_action_like_reply));
            }
        }

        // These steps run for every type on both paths and read topicData.user directly, so each
        // row must carry a user.
        holder.name.setText(topicData.user.nickname);
        if (!TextUtils.isEmpty(topicData.user.headUrl)) {
            avatarLoader.loadImage(
                    ImageViewLoader.sizedUrl(topicData.user.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize),
                    holder.avatar, !pause);
        } else {
            holder.avatar.setImageResource(Res.DrawableRes.default_avatar);
        }
        // A reply with text replaces the title with the reply text, overriding whatever the type
        // blocks set.
        if (topicData.reply != null) {
            if (!TextUtils.isEmpty(topicData.reply.content)) {
                holder.title.setText(topicData.reply.content);
                // topicData.topic is null on the no-topic path, so content is only replaced when a
                // topic is present.
                if (topicData.topic != null) {
                    holder.content.setText(topicData.topic.content);
                }
            }
        }
        // Repeats the like_reply layout after the shared steps, so the reply text, not the topic
        // text set just above, ends up in content.
        if (topicData.type.equals("like_reply")) {
            holder.footer.setVisibility(View.VISIBLE);
            holder.extraImage.setVisibility(View.GONE);
            holder.title.setVisibility(View.GONE);
            holder.content.setVisibility(View.VISIBLE);
            if (topicData.reply != null) {
                if (!TextUtils.isEmpty(topicData.reply.content)) {
                    // The reply text is shown as is.
                    holder.content.setText(topicData.reply.content);
                } else {
                    holder.content.setText(AppContext.getContext().getResources().getString(Res.ResString.feed_no_text));
                    holder.time.setVisibility(View.VISIBLE);
                    holder.action.setVisibility(View.VISIBLE);
                }
            }

            holder.action.setText(AppContext.getContext().getResources().getString(Res.ResString.feed_action_like_reply));
        }
    }

    private OnClickListener moreClickListener;

    /**
     * The listener is built on first use and reused on every later bind; event 1 carries
     * topicData.topic, read at tap time.
     */
    private OnClickListener getMoreClickListener() {
        if (moreClickListener == null) {
            moreClickListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dispatchEvent(1, topicData.topic);
                }
            };
        }
        return moreClickListener;
    }

    @Override
    public View getView(View v, boolean pause) {
        ViewHolder holder = null;
        if (v != null) {

            Object tag = v.getTag();
            // A view tagged with any other holder class is dropped, and a new row is inflated in
            // its place.
            if (tag == null || ViewHolder.class.equals(tag.getClass())) {
                holder = (ViewHolder) v.getTag();
            } else
                v = null;
        }

        if (v == null) {
            v = LayoutInflater.from(AppContext.getContext()).inflate(Res.LayoutRes.topic_feed_item, null);
            holder = createHolder(v);
            v.setTag(holder);
        }

        bindData(holder, pause);
        bindClicks(holder);

        return v;
    }

    @Override
    public FeedModel getModel() {
        // Returns the topic model itself as the row's FeedModel.
        return topicData;
    }

    /**
     * Not static, so each holder keeps a reference to the TopicFeedCell that created it.
     */
    class ViewHolder {
        View itemView;
        ImageView avatar;
        TextView name;
        TextView time;
        TextView content;
        TextView action;
        LinearLayout bottomBar;
        ImageView replyImage;
        ImageView extraImage;
        TextView title;
        ViewGroup imageContainer;
        RelativeLayout footer;
        /**
         * The five thumbnail views built by createHolder, in the same order they were added to
         * imageContainer.
         */
        ImageView[] images;
    }

    @Override
    public void release() {
        // Once topicData is null, a later bindData returns before it can reach the nulled loaders.
        moreClickListener = null;
        if (avatarLoader != null) {
            avatarLoader.release();
            avatarLoader = null;
        }
        if (thumbnailLoader != null) {
            thumbnailLoader.release();
            thumbnailLoader = null;
        }
        feed = null;
        topicData = null;
        // Both fields are static, so clearing them here clears them for every TopicFeedCell.
        placeholderText = null;
        lastText = null;
        lastText = null;
        super.release();
    }

}
