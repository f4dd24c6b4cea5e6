package com.elmetia.feed;

import android.view.View;

import com.elmetia.chat.KTChatHelper;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.res.R;

/**
 * A chat message from another user as a row of the chat page, like SendMessageItem with the
 * avatar on the left and a dot on voice messages not played yet. Events: 100 image tapped, 101
 * long press, 103 avatar tapped, 15 play voice, 16 stop voice.
 */
public class ReceiveMessageItem extends SendMessageItem {

    public ReceiveMessageItem(FeedPage page, KTChatMessage message, boolean showTime) {
        super(page, message, showTime);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.receivemessageitem;
    }

    @Override
    protected int getImageEvent() {
        // Received rows report image taps as 100 and long presses as 101, apart from the sent
        // rows' 2 and 3.
        return 100;
    }

    @Override
    protected int getMenuEvent() {
        return 101;
    }

    @Override
    protected void bindData(MessageHolder holder, boolean isScrolling) {
        super.bindData(holder, isScrolling);
        // Only a voice message (type 1) can show the dot, until its messageId is among the played
        // audio IDs.
        boolean unplayed = message.type == 1 && !KTChatHelper.getReadedAudioIDs().has(message.messageId);
        holder.unreadView.setVisibility(unplayed ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void bindListeners(MessageHolder holder) {
        // The base listeners stay, so received rows also report taps, long presses and voice play.
        super.bindListeners(holder);
        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchEvent(103, message);
            }
        });
    }
}
