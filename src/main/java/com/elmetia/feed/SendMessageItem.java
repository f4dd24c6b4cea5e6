/*
 * Draws one chat message sent by the login user as a list row and turns taps on it into events for
 * the page. getView reuses a row view only when its tagged MessageHolder was built for the same
 * layout, then bindData fills the views from the message and bindListeners wires the taps. The
 * playing and showTime flags live on the item, not the view, so they carry across redraws.
 * Subclasses change the layout and event codes through the three protected getters.
 */
package com.elmetia.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.chat.KTChatMessage;
import com.elmetia.community.ValueHolder;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.res.R;
import com.elmetia.user.AvatarLoader;
import com.lanvotec.util.bitmap.BitmapUtil;

import java.io.File;

/**
 * A chat message of the login user as a row of the chat page: the bubble with the text, the image
 * or the voice length, the avatar, the time when showTime is set, a spinner while sending and the
 * failed icon after a failed send. Its key is the message's recordId. Events: 2 image tapped, 3
 * long press, 7 failed icon, 15 play voice, 16 stop voice. It hears 4 (show the time), 201 (the
 * voice stopped) and 202 (redraw into the row view given).
 */
public class SendMessageItem extends BaseListItem {
    protected final KTChatMessage message;
    /**
     * Set by action 4; it takes effect on the next redraw of the row.
     */
    protected boolean showTime;
    /**
     * Whether this voice message is shown as playing; flipped by a bubble tap and cleared by
     * action 201.
     */
    protected boolean playing;
    /**
     * The decoded local image, kept so later redraws do not decode the file again.
     */
    private Bitmap localImage;
    private final FeedModel model;

    public SendMessageItem(FeedPage page, KTChatMessage message, boolean showTime) {
        setPage(page);
        this.message = message;
        this.showTime = showTime;
        // getId reads recordId each time it is called, so a recordId set on the message after this
        // item was built is still used as the key.
        model = new ValueHolder(message) {
            @Override
            public String getId() {
                return SendMessageItem.this.message.recordId;
            }
        };
        // imageLoader is inherited; remote images go through the shared thumbnail cache.
        imageLoader = new ImageViewLoader(this, BitmapHelper.getThumbnailCache());
    }

    protected int getLayoutId() {
        return R.layout.sendmessageitem;
    }

    protected int getImageEvent() {
        return 2;
    }

    protected int getMenuEvent() {
        return 3;
    }

    /**
     * The looked-up child views of one row view, stored as its tag; layoutId tells which layout
     * they came from.
     */
    static class MessageHolder {
        int layoutId;
        TextView timeView;
        TextView textView;
        ImageView imageView;
        ImageView avatarView;
        View bubbleView;
        View failedView;
        View sendingView;
        View unreadView;
    }

    @Override
    public View getView(View reuseView, boolean isScrolling) {
        View contentView = reuseView;
        MessageHolder holder = reuseView == null ? null : (MessageHolder) reuseView.getTag();
        // Sent and received rows share the list, so a reused row must have this row's layout.
        if (holder == null || holder.layoutId != getLayoutId()) {
            contentView = LayoutInflater.from(AppContext.getContext()).inflate(getLayoutId(), null);
            holder = new MessageHolder();
            holder.layoutId = getLayoutId();
            holder.timeView = (TextView) contentView.findViewById(R.id.messageTime);
            holder.textView = (TextView) contentView.findViewById(R.id.messageText);
            holder.imageView = (ImageView) contentView.findViewById(R.id.messageImage);
            holder.avatarView = (ImageView) contentView.findViewById(R.id.messageAvatar);
            holder.bubbleView = contentView.findViewById(R.id.messageBubble);
            holder.failedView = contentView.findViewById(R.id.sendFailedIcon);
            holder.sendingView = contentView.findViewById(R.id.messageSending);
            holder.unreadView = contentView.findViewById(R.id.messageUnread);
            contentView.setTag(holder);
        }
        // Listeners are set again on every call, because a reused view still holds listeners that
        // point at the message of its last item.
        bindData(holder, isScrolling);
        bindListeners(holder);
        return contentView;
    }

    protected void bindData(MessageHolder holder, boolean isScrolling) {
        Context context = AppContext.getContext();
        holder.timeView.setVisibility(showTime ? View.VISIBLE : View.GONE);
        holder.timeView.setText(DateFormat.format("yyyy-MM-dd HH:mm", message.time));
        // With no sender or an empty avatar, AvatarLoader gets a null URL.
        String avatar = message.sender == null ? null : message.sender.avatar();
        holder.avatarView.setImageBitmap(AvatarLoader.loadAvatar(context, TextUtils.isEmpty(avatar) ? null
                : ImageViewLoader.sizedUrl(avatar, ImageConfig.avatarSize, ImageConfig.avatarSize), true, false));
        // Type 2 with media shows the image view; every other case uses the text view, for the
        // voice length or the plain text.
        boolean image = message.type == 2 && message.media != null;
        holder.imageView.setVisibility(image ? View.VISIBLE : View.GONE);
        holder.textView.setVisibility(image ? View.GONE : View.VISIBLE);
        if (image) {
            // media.path wins; largeImagePath is used only when path is empty.
            String path = TextUtils.isEmpty(message.media.path) ? message.media.largeImagePath : message.media.path;
            if (path != null && new File(path).exists()) {
                // Decoded once, bounded to 320 by 320.
                if (localImage == null) {
                    localImage = BitmapUtil.optimizeBitmap(path, 320, 320);
                }
                holder.imageView.setImageBitmap(localImage);
            } else if (!TextUtils.isEmpty(message.media.url)) {
                imageLoader.loadImage(ImageViewLoader.sizedUrl(message.media.url, 320, 320), holder.imageView, !isScrolling);
            }
        } else if (message.type == 1 && message.media != null) {
            // The voice length in whole seconds, at least 1, after a play or stop sign.
            holder.textView.setText((playing ? "\u25A0 " : "\u25B6 ") + Math.max(1, message.media.duration / 1000) + "\"");
        } else {
            holder.textView.setText(message.text);
        }
        // findViewById gives null for a layout without the failed icon; then the spinner is left
        // alone too and no failed-icon listener is set.
        if (holder.failedView != null) {
            // Status 4 shows the failed icon, status 3 the spinner, and any other status hides
            // both.
            holder.failedView.setVisibility(message.status == 4 ? View.VISIBLE : View.GONE);
            holder.sendingView.setVisibility(message.status == 3 ? View.VISIBLE : View.GONE);
        }
    }

    protected void bindListeners(final MessageHolder holder) {
        holder.bubbleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An image tap sends getImageEvent, which the received row overrides. A voice tap
                // flips playing and redraws the bubble before telling the page. A text message
                // ignores taps.
                if (message.type == 2) {
                    dispatchEvent(getImageEvent(), message);
                } else if (message.type == 1) {
                    playing = !playing;
                    bindData(holder, false);
                    dispatchEvent(playing ? 15 : 16, message);
                }
            }
        });
        holder.bubbleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dispatchEvent(getMenuEvent(), message);
                // Returning true consumes the long press so the click listener does not fire as
                // well.
                return true;
            }
        });
        if (holder.failedView != null) {
            holder.failedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchEvent(7, message);
                }
            });
        }
    }

    @Override
    public void handleAction(int code, int arg, Object data) {
        switch (code) {
            case 4:
                showTime = true;
                break;
            case 201:
                playing = false;
                break;
            case 202:
                // If the given view's holder is missing or from another layout, getView inflates a
                // new view and this call drops it, leaving the given view as it was.
                if (data instanceof View) {
                    getView((View) data, false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public FeedModel getModel() {
        return model;
    }
}
