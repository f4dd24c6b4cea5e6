/*
 * Renders a game promotion with its title, a description clamped to ten lines plus an expand
 * label, an icon, and up to five screenshots. The constructor sizes a loader array and a listener
 * array to the number of imageUrls. createHolder builds five ImageViews into imageContainer, and
 * bindData shows as many as there are loaders. Clicks on the panel or the icon call openPromotion,
 * which records an analytics event with the row and opens downloadUrl; screenshot clicks dispatch
 * event 1001 with the screenshot URL. The expanded flag and line count are written to the
 * PostRecord, so a rebind restores them.
 */
package com.elmetia.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.community.PostRecord;
import com.elmetia.res.Res.DimenRes;
import com.elmetia.res.Res.DrawableRes;
import com.elmetia.res.Res.IdRes;
import com.elmetia.res.Res.LayoutRes;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.tools.Toaster;
import com.elmetia.widget.TouchListener;

import java.util.HashMap;

/**
 * 单个游戏推广
 */
public class PromotionCell extends BaseListItem {
    /**
     * The promotion shown in the row; release sets it to null.
     */
    private PostRecord promotion;
    /**
     * One loader per screenshot URL, sized at construction; release releases them all and sets the
     * array to null.
     */
    private ImageViewLoader[] imageLoaders;
    /**
     * One lazily created listener per screenshot index.
     */
    private View.OnClickListener[] clickListeners;
    /**
     * Row position reported as the "row" attribute in analytics.
     */
    private int row;

    public PromotionCell(PostRecord promotion, FeedPage page, int row) {
        this.promotion = promotion;
        this.row = row;
        setPage(page);
        imageLoader = new ImageViewLoader(this, BitmapHelper.getThumbnailCache());
        // A null imageUrls list counts as zero, which leaves both arrays empty and the image
        // container hidden.
        int imageCount = promotion.imageUrls == null ? 0 : promotion.imageUrls.size();
        this.clickListeners = new View.OnClickListener[imageCount];
        this.imageLoaders = new ImageViewLoader[imageCount];
        for (int i = 0; i < imageCount; i++) {
            this.imageLoaders[i] = new ImageViewLoader(this, BitmapHelper.getThumbnailCache());
        }
    }

    private View.OnClickListener createImageClickListener(final PromotionHolder h, final int index) {
        // The index must be below the URL count seen at construction. The URL itself is read when
        // the click happens.
        if (clickListeners[index] == null) {
            clickListeners[index] = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dispatchEvent(1001, promotion.imageUrls.get(index));
                }
            };
        }
        return clickListeners[index];
    }

    private PromotionHolder createHolder(View convertView) {
        PromotionHolder h = new PromotionHolder();
        h.rootView = convertView;
        Context context = AppContext.getContext();
        h.rowLabel = (TextView) convertView.findViewById(IdRes.expandLabel);
        h.titleView = (TextView) convertView.findViewById(IdRes.itemTitle);
        h.descView = (TextView) convertView.findViewById(IdRes.itemContent);
        h.expandButton = convertView.findViewById(IdRes.promotionPanel);
        h.iconView = (ImageView) convertView.findViewById(IdRes.itemIcon);
        h.imageContainer = (LinearLayout) convertView.findViewById(IdRes.imageContainer);
        h.footerContainer = (LinearLayout) convertView.findViewById(IdRes.footerContainer);

        // Screenshot slots are square, with the same dimension used for width and height.
        int imageWidth = context.getResources().getDimensionPixelSize(DimenRes.promotionImageSize);
        // Five image slots are always created; bindData hides the unused ones, and URLs beyond
        // the fifth are not shown.
        int maxImageCount = 5;
        h.imageViews = new ImageView[maxImageCount];
        for (int i = 0; i < maxImageCount; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageWidth, imageWidth);

            ImageView imgView = new ImageView(context);
            imgView.setBackgroundResource(DrawableRes.imagePlaceholder);
            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The same margin is applied on all four sides of each slot.
            int margin = context.getResources().getDimensionPixelSize(DimenRes.promotionImageMargin);
            lp.setMargins(margin, margin, margin, margin);
            imgView.setLayoutParams(lp);
            h.imageContainer.addView(imgView);
            h.imageViews[i] = imgView;
        }

        return h;
    }

    /**
     * Runs on every getView. The global-layout listener it adds removes itself on its first
     * callback, so the measurement happens once per bind.
     */
    private void bindListeners(final PromotionHolder h) {
        if (h != null) {
            h.expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPromotion();
                }
            });

            h.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPromotion();
                }
            });
            h.expandButton.setOnTouchListener(new TouchListener());

            // Clears any click listener left on the footer container.
            h.footerContainer.setOnClickListener(null);
            // For example, seven URLs at construction give seven loaders, capped to five wired
            // slots.
            int imageCount = imageLoaders == null ? 0 : Math.min(imageLoaders.length, h.imageViews.length);
            for (int i = 0; i < imageCount; i++) {
                h.imageViews[i].setOnClickListener(createImageClickListener(h, i));
            }

            // 描述超过10行时显示展开标签，点击后展开全文
            h.descView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Unregisters first so later layout passes do not repeat the measurement or
                    // stack more label listeners.
                    h.descView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    final int width = h.descView.getWidth();
                    String des = (String) h.descView.getText();
                    final int line = h.descView.getLineCount();
                    // Width in pixels of the whole description drawn on one line, compared below
                    // with ten times the view width.
                    final float leng = h.descView.getPaint().measureText(h.descView.getText().toString());
                    // For example, width 300 and a measured length of 3600 exceed 3000, and with a
                    // line count of 10 the label appears. A length of 2800 with 11 lines also
                    // shows it.
                    if (leng > width * 10 && line == 10 || leng <= width * 10 && line > 10) {
                        h.rowLabel.setVisibility(View.VISIBLE);
                        h.rowLabel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Applies only while the label is visible, and hiding it
                                // afterwards stops a second click from expanding again.
                                if (h.rowLabel.getVisibility() == View.VISIBLE) {
                                    // Expanded height is measured width divided by view width plus
                                    // two spare lines, or the line count if larger; 3600/300 gives 12 + 2 = 14 lines.
                                    h.descView.setMaxLines(Math.max(line, (int) (leng / width) + 2));
                                    h.rowLabel.setVisibility(View.GONE);
                                    // Stored on the model so bindData restores the expanded height
                                    // when the row is rebound or reused.
                                    promotion.expanded = true;
                                    promotion.maxLines = Math.max(line, (int) (leng / width) + 2);
                                }
                            }
                        });
                    } else {
                        h.rowLabel.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void bindData(PromotionHolder holder, boolean isScrolling) {
        if (promotion != null && holder != null) {
            holder.titleView.setText(promotion.title);
            holder.descView.setText(promotion.description);
            // The icon is skipped when its URL is null or empty.
            if (promotion.iconUrl != null && !"".equals(promotion.iconUrl)) {
                imageLoader.loadImage(ImageViewLoader.sizedUrl(promotion.iconUrl,
                                            ImageConfig.iconSize,
                                            ImageConfig.iconSize),
                                            holder.iconView,
                                            !isScrolling);
            }
            // Image visibility follows the loader count capped at the slot count, not the current size of imageUrls.
            int images = imageLoaders == null ? 0 : Math.min(imageLoaders.length, holder.imageViews.length);
            if (images > 0) {
                holder.imageContainer.setVisibility(View.VISIBLE);
            } else {
                holder.imageContainer.setVisibility(View.GONE);
            }

            for (int i = 0; i < images; i++) {
                holder.imageViews[i].setVisibility(View.VISIBLE);
                // A null or empty URL leaves the slot visible and showing its placeholder
                // background; valid URLs load at 120x120.
                if (promotion.imageUrls.get(i) != null && !"".equals(promotion.imageUrls.get(i))) {
                    imageLoaders[i].loadImage(ImageViewLoader.sizedUrl(promotion.imageUrls.get(i),
                            120,
                            120),
                            holder.imageViews[i],
                            !isScrolling);
                }
            }
            // Hides the slots past the count, up to the five created in createHolder.
            for (int i = images; i < 5; i++) {
                holder.imageViews[i].setVisibility(View.GONE);
            }

            // Unexpanded rows clamp to 10 lines, the same limit the layout check measures against.
            if (!promotion.expanded) {
                holder.descView.setMaxLines(10);
            } else {
                holder.descView.setMaxLines(promotion.maxLines);
            }
        }
    }

    @Override
    public View getView(View reuseView, boolean isScrolling) {
        View contentView = null;
        PromotionHolder holder = null;
        // Reuse is accepted when the tag is a PromotionHolder or null. A null tag gives a null
        // holder, which bindData and bindListeners both skip.
        if (reuseView != null && (reuseView.getTag() == null || PromotionHolder.class.equals(reuseView.getTag().getClass()))) {
            contentView = reuseView;
            holder = (PromotionHolder) contentView.getTag();
        } else {
            contentView = LayoutInflater.from(AppContext.getContext()).inflate(LayoutRes.promotionItem, null);
            holder = createHolder(contentView);
            contentView.setTag(holder);
        }
        bindData(holder, isScrolling);
        bindListeners(holder);
        return contentView;
    }

    @Override
    public FeedModel getModel() {
        return promotion;
    }

    @Override
    public void release() {
        promotion = null;
        // Only the screenshot loaders are released here.
        if (imageLoaders != null) {
            ImageViewLoader[] ls = imageLoaders;
            for (ImageViewLoader il : ls) {
                il.release();
            }
            imageLoaders = null;
        }
        super.release();
    }

    static class PromotionHolder {
        View rootView;
        TextView rowLabel;
        TextView titleView;
        TextView descView;
        ImageView iconView;
        View expandButton;
        LinearLayout imageContainer;
        LinearLayout footerContainer;
        ImageView[] imageViews;
    }

    public void openPromotion() {
        // Does nothing after release. Otherwise it records "elmetia_cross_promotion_topic" with
        // download=browser and the row, then opens downloadUrl.
        if (promotion != null) {
            HashMap<String, String> attrs = new HashMap<String, String>();
            attrs.put("download", "browser");
            attrs.put("row", "" + row);
            Analytics.recordEvent(AppContext.getContext(), "elmetia_cross_promotion_topic", attrs);
            Toaster.openUrl(promotion.downloadUrl);
        }
    }

}
