/*
 * Shows the login user's conversations as rows built from KTChat.sessionTargets, and opens a chat
 * page for a tapped row. The rows are rebuilt on each resume and on each received or fetched
 * message notification. They are also rebuilt when the profile batch, requested once when the view
 * is made, reports success through the page's handler. Each rebuild releases the old adapter
 * before setting a new one, and destroy releases the last.
 */
package com.elmetia.chat.chatpanel;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatGroup;
import com.elmetia.chat.KTChatHelper;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.feed.ChatTargetCell;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.R;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The users and groups the login user chats with, the latest conversation first. A row opens the
 * chat. The list is read again from KTChat whenever the page comes into view or a message arrives,
 * and the users' nicknames and avatars are fetched once.
 */
public class SessionListPage extends LifeCyclePage implements FeedPage {
	private ListView listView;

	public SessionListPage(Context context) {
		super(context);
		NotificationCenter.addObserver(this, "kt.chat.message.receive_success");
		NotificationCenter.addObserver(this, "kt.chat.messages.get.success");
	}

	@Override
	protected View createHeaderView(Context context) {
		DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
		params.titleText = context.getString(R.string.chatSessionsTitle);
		return DialogViewFactory.buildDialogView(context, this, params);
	}

	@Override
	protected View createContent(Context context) {
		listView = new ListView(context);
		return listView;
	}

	@Override
	protected int getLayoutId() {
		return 0;
	}

	@Override
	protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		// Profiles are requested only for the targets known when the view is made; the reply comes
		// back as a handler message, which handleMessage turns into a rebuild.
		KTChatHelper.updateUserProfile(KTChat.sessionTargets(context), getHandler());
		showContent();
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		showSessions();
	}

	private void showSessions() {
		ArrayList<BaseListItem> items = new ArrayList<BaseListItem>();
		for (KTChatTarget target : KTChat.sessionTargets(getHostContext())) {
			items.add(new ChatTargetCell(this, target));
		}
		// The previous adapter is released before it is replaced, so no rebuild leaves an old one
		// unreleased.
		ItemAdapter adapter = ItemAdapter.from(listView);
		if (adapter != null) {
			adapter.release();
		}
		listView.setAdapter(new ItemAdapter(getHostContext(), listView, items));
	}

	@Override
	protected void onNotification(Notification notification) {
		showSessions();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The users' profiles have arrived.
		if (msg.what == KTChatHelper.MESSAGE_BATCH_UPDATEPROFILE_SUCCESS && !isDestroyed()) {
			showSessions();
		}
		return super.handleMessage(msg);
	}

	@Override
	public void onItemAction(BaseListItem item, int action, Object data) {
		KTChatTarget target = (KTChatTarget) data;
		HashMap<String, Object> arguments = new HashMap<String, Object>();
		// chatType 2 marks a group and 1 a user, so a KTChatGroup row opens with 2 and a
		// KTChatUser row with 1, with the row's target passed along.
		arguments.put("chatType", target instanceof KTChatGroup ? 2 : 1);
		arguments.put("target", target);
		openPage(new ChatController(getHostContext(), null, arguments));
	}

	@Override
	public void onDestroy(Context context) {
		// The adapter still set on the list is released here, as showSessions does before each
		// replacement.
		ItemAdapter adapter = ItemAdapter.from(listView);
		if (adapter != null) {
			adapter.release();
		}
		super.onDestroy(context);
	}
}
