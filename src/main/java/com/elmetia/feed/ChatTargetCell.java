/*
 * Shows a chat target as a row with its display name and an action view. getView reuses a row only
 * when its tag is a ChatTargetHolder and otherwise inflates chatTargetItem. It then sets the title
 * and attaches two click handlers. A click on the action view dispatches event 1 and a click
 * elsewhere on the row dispatches event 2, both carrying the chat target.
 */
package com.elmetia.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elmetia.chat.KTChatTarget;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.res.Res.IdRes;
import com.elmetia.res.Res.LayoutRes;

/**
 * 聊天目标cell
 */
public class ChatTargetCell extends BaseListItem {
    /**
     * The target shown in the row; release sets it to null.
     */
    protected KTChatTarget chatTarget;

    public ChatTargetCell(FeedPage feedPage, KTChatTarget chatTarget) {
        setPage(feedPage);
        this.chatTarget = chatTarget;
    }

    private ChatTargetHolder createHolder(View rootView) {
        ChatTargetHolder holder = new ChatTargetHolder();
        holder.titleView = (TextView) rootView.findViewById(IdRes.itemTitle);
        holder.actionView = (TextView) rootView.findViewById(IdRes.itemAction);
        holder.rootView = rootView;
        return holder;
    }

    /**
     * New listener objects are created on every bind and replace those from any earlier binding.
     * They read chatTarget when clicked, not when bound.
     */
    private void bindClicks(final ChatTargetHolder holder) {
        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchEvent(1, chatTarget);
            }
        });
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchEvent(2, chatTarget);
            }
        });
    }

    private void bindText(ChatTargetHolder holder, boolean isScrolling) {
        // When chatTarget is null after release, the title is left as the last binding set it.
        if (chatTarget != null && holder != null) {
            holder.titleView.setText(chatTarget.displayName());
        }
    }

    @Override
    public View getView(View reuseView, boolean isScrolling) {
        View contentView = null;
        ChatTargetHolder holder = null;
        // A reused view is accepted only when its tag is a ChatTargetHolder; otherwise a new row
        // is inflated.
        if (reuseView != null && (reuseView.getTag() != null && ChatTargetHolder.class.equals(reuseView.getTag().getClass()))) {
            contentView = reuseView;
            holder = (ChatTargetHolder) contentView.getTag();
        } else {
            contentView = LayoutInflater.from(AppContext.getContext()).inflate(LayoutRes.chatTargetItem, null);
            holder = createHolder(contentView);
            contentView.setTag(holder);
        }
        bindText(holder, isScrolling);
        bindClicks(holder);
        return contentView;
    }

    @Override
    public FeedModel getModel() {
        // This row exposes no FeedModel and always returns null.
        return null;
    }

    @Override
    public void release() {
        chatTarget = null;
        super.release();
    }

    /**
     * Holds the looked-up subviews; its class is also what getView checks before reusing a row.
     */
    static class ChatTargetHolder {
        TextView titleView;
        TextView actionView;
        View rootView;
    }
}
