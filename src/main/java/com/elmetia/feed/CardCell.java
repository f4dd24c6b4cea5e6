/*
 * Renders one reply as a feed row with the creator's avatar and nickname, the formatted creation
 * time, the content text, a like button with its count, and an optional first attached image.
 * getView inflates a row or reuses one, keeps the looked-up subviews in a CardHolder stored as the
 * view's tag, and then reattaches listeners and rebinds data on every call. Clicks go out through
 * dispatchEvent as an event code plus a payload. handleAction stores the incoming event in
 * eventType and asks the adapter to refresh the row, so the next bindData can animate the like
 * button once. release drops the reply and both image loaders.
 */
package com.elmetia.feed;

import android.content.Context;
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
import com.elmetia.topic.TopicActions;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.community.Reply;
import com.elmetia.community.FriendModel;
import com.elmetia.res.Res.DrawableRes;
import com.elmetia.res.Res.IdRes;
import com.elmetia.res.Res.LayoutRes;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ActionButton;

/**
 * 卡片信息显示条目。
 */
public class CardCell extends BaseListItem {
    /**
     * The reply being shown; release sets it to null, after which bindData binds nothing.
     */
    private Reply card;
    /**
     * Loads the creator's avatar, with avatarPlaceholder as its placeholder.
     */
    private ImageViewLoader mainImageLoader;
    /**
     * Loads the first attached image, with imagePlaceholder as its placeholder; both loaders use
     * the same thumbnail cache.
     */
    private ImageViewLoader subImageLoader;

    /**
     * Listeners are created lazily and kept, so each rebind reattaches the same objects instead of
     * allocating new ones.
     */
    private View.OnClickListener downloadClickListener;
    private View.OnClickListener footerClickListener;
    private View.OnClickListener bodyClickListener;
    private View.OnClickListener imageClickListener;
    /**
     * Last event code passed to handleAction; bindData reads it to choose whether to animate the
     * like state and then resets it to 0.
     */
    private int eventType;

    public CardCell(FeedPage feedPage, Reply card) {
        setPage(feedPage);
        this.card = card;
        mainImageLoader = new ImageViewLoader(this, BitmapHelper.getThumbnailCache());
        mainImageLoader.setPlaceholder(DrawableRes.avatarPlaceholder);
        subImageLoader = new ImageViewLoader(this, BitmapHelper.getThumbnailCache());
        subImageLoader.setPlaceholder(DrawableRes.imagePlaceholder);
    }

    /**
     * Holds the subviews of one inflated row so a reused row skips findViewById; getView stores it
     * as the root view's tag.
     */
    static class CardHolder {
        View rootView;
        ImageView mainImageView;
        TextView titleView;
        TextView subtitleView;
        TextView descView;
        ImageView subImageView;
        ImageView downloadView;
        ActionButton ratingView;
    }

    /**
     * The listener dispatches event 4 with the image at the captured index. It is created on the
     * first call and returned unchanged afterwards; bindListeners only ever asks for index 0.
     */
    private View.OnClickListener createImageClickListener(final CardHolder h, final int index) {
        if (imageClickListener == null) {
            imageClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchEvent(4, card.images.get(index));
                }
            };
        }
        return imageClickListener;
    }

    /**
     * The rating view is wrapped in an ActionButton given the ratingIcon, so bindData sets the
     * count and like state through the wrapper rather than the raw view.
     */
    private CardHolder createHolder(View rootView) {
        CardHolder holder = new CardHolder();
        Context context = AppContext.getContext();
        holder.rootView = rootView;
        holder.mainImageView = (ImageView) rootView.findViewById(IdRes.itemIcon);
        holder.titleView = (TextView) rootView.findViewById(IdRes.itemTitle);
        holder.subtitleView = (TextView) rootView.findViewById(IdRes.itemSubtitle);
        holder.descView = (TextView) rootView.findViewById(IdRes.itemContent);

        holder.subImageView = (ImageView) rootView.findViewById(IdRes.itemImage);
        holder.downloadView = (ImageView) rootView.findViewById(IdRes.itemDownload);
        holder.ratingView = new ActionButton(context, rootView.findViewById(IdRes.itemRating));
        holder.ratingView.setIcon(DrawableRes.ratingIcon);

        return holder;
    }

    /**
     * Runs on every getView because a reused row may still hold the listeners of whichever cell
     * bound it last. The avatar gets the same listener as the body, which dispatches event 3 with
     * the creator.
     */
    private void bindListeners(CardHolder h) {
        h.downloadView.setOnClickListener(getDownloadClickListener());
        h.ratingView.getView().setOnClickListener(getFooterClickListener());
        h.mainImageView.setOnClickListener(getImageClickListener());
        // A null images list counts as empty, so the image listener is attached only when at least
        // one image exists.
        int imageCount = card.images == null ? 0 : card.images.size();
        if (imageCount > 0) {
            h.subImageView.setOnClickListener(createImageClickListener(h, 0));
        }
    }

    private void bindData(CardHolder h, boolean isScrolling) {
        if (card != null) {
            Context context = AppContext.getContext();
            // Only events 2 and 3 animate. For example, eventType 3 gives true, and the reset to 0
            // makes a later scroll rebind show the state without animation.
            boolean ratingViewAnimation = eventType == 3 || eventType == 2;
            eventType = 0;
            h.ratingView.setCount(card.likeCount);
            // isLiked is an int, and any positive value counts as liked.
            h.ratingView.setState(context, card.isLiked > 0, ratingViewAnimation);
            TopicActions.applyThemeState(context, h.rootView, card.creator);
            h.titleView.setText(card.creator.nickname);
            // Concatenating with an empty string turns the result into a String for setText; a
            // null would show as the text "null".
            h.subtitleView.setText("" + Tools.formatTime(context, card.createTime));
            h.descView.setText("" + card.content);
            FriendModel loginUser = LoginManager.getLoginUser();
            // False when nobody is logged in, because getLoginUser then returns null; otherwise
            // the user ids are compared with equals.
            boolean isMine = loginUser != null && loginUser.userId.equals(card.creator.userId);
            if (isMine) {
            }
            // The avatar URL is sized to iconSize square, and the loader receives false while the
            // list is scrolling.
            if (!TextUtils.isEmpty(card.creator.headUrl)) {
                mainImageLoader.loadImage(ImageViewLoader.sizedUrl(card.creator.headUrl,
                                                ImageConfig.iconSize,
                                                ImageConfig.iconSize),
                                                h.mainImageView,
                                                !isScrolling);
            } else {
                // The placeholder is set explicitly so a reused row does not keep the previous
                // item's avatar.
                h.mainImageView.setImageResource(DrawableRes.avatarPlaceholder);
            }
            int imageCount = card.images == null ? 0 : card.images.size();
            if (imageCount > 0) {
                // Visibility is set in both branches because a reused row may come from an item
                // with a different image count.
                h.subImageView.setVisibility(View.VISIBLE);
                // Only the first image is shown, sized 120x120. A null or empty URL shows the
                // placeholder instead.
                if (card.images.get(0) != null && !"".equals(card.images.get(0))) {
                    subImageLoader.loadImage(ImageViewLoader.sizedUrl(card.images.get(0),
                            120,
                            120),
                            h.subImageView,
                            !isScrolling);
                } else {
                    h.subImageView.setImageResource(DrawableRes.imagePlaceholder);
                }
            } else {
                h.subImageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View getView(View reuseView, boolean isScrolling) {
        View contentView = null;
        CardHolder holder = null;

        // A reused view's tag is cast to CardHolder; a null tag leaves holder null, and nothing is
        // bound.
        if (reuseView == null) {
            contentView = LayoutInflater.from(AppContext.getContext()).inflate(LayoutRes.cardItem, null);
            holder = createHolder(contentView);
            contentView.setTag(holder);
        } else {
            contentView = reuseView;
            holder = (CardHolder) contentView.getTag();
        }
        if (holder != null) {
            bindListeners(holder);
            bindData(holder, isScrolling);
        }
        return contentView;
    }

    @Override
    public FeedModel getModel() {
        return card;
    }

    @Override
    public void handleAction(int event, int code, Object eventData) {
        // The event is stored before the switch so the refresh it triggers sees it in bindData.
        eventType = event;
        switch (event) {
            // Events 1, 2 and 3 all refresh this row; any other code only updates eventType.
            case 1:
                sendCardClick();
                break;
            case 2:
            case 3:
                sendCardClick();
                break;
            default:
                break;
        }
    }

    private void sendCardClick() {
        // Does nothing when the cell is not attached to an adapter; the refresh is keyed by
        // getKey().
        if (getAdapter() != null) {
            getAdapter().refreshItem(getKey());
        }
    }

    private View.OnClickListener getDownloadClickListener() {
        if (downloadClickListener == null) {
            downloadClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchEvent(6, card);
                }
            };
        }
        return downloadClickListener;
    }

    private View.OnClickListener getBodyClickListener() {
        if (bodyClickListener == null) {
            bodyClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dispatches event 3 with the reply's creator as the payload.
                    dispatchEvent(3, card.creator);
                }
            };
        }
        return bodyClickListener;
    }

    /**
     * Returns the same object as getBodyClickListener and creates it if needed, so avatar clicks
     * and body clicks dispatch the same event.
     */
    private View.OnClickListener getImageClickListener() {
        if (bodyClickListener == null) {
            getBodyClickListener();
        }
        return bodyClickListener;
    }

    private View.OnClickListener getFooterClickListener() {
        if (footerClickListener == null) {
            footerClickListener = createFooterClickListener();
        }
        return footerClickListener;
    }

    private View.OnClickListener createFooterClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The like state is read when the click happens. A liked reply dispatches event 5
                // and an unliked one dispatches event 2, each with the whole reply.
                if (card.isLiked > 0) {
                    dispatchEvent(5, card);
                } else {
                    dispatchEvent(2, card);
                }
            }
        };
    }

    @Override
    public void release() {
        card = null;
        // Each loader is released and then nulled.
        if (mainImageLoader != null) {
            mainImageLoader.release();
            mainImageLoader = null;
        }
        if (subImageLoader != null) {
            subImageLoader.release();
            subImageLoader = null;
        }
        super.release();
    }
}
