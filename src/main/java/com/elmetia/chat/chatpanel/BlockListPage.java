/*
 * Lists the nicknames of the users the login user has blocked in a plain one-line list. The page
 * registers for the blocked-list reply when it is built and asks for the list each time it
 * resumes. Each reply clears the adapter and refills it, so the list holds only the latest answer.
 */
package com.elmetia.chat.chatpanel;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatUser;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.R;

import java.util.ArrayList;

/**
 * The chat users the login user has blocked, by nickname. Each time the page comes into view it
 * asks the chat SDK for them (KTChat.requestBlockedList), which answers with
 * "kt.chat.blockedlist.get.success" carrying the users as an ArrayList of KTChatUser.
 */
public class BlockListPage extends LifeCyclePage {
	private ArrayAdapter<String> adapter;

	public BlockListPage(Context context, Intent intent) {
		super(context, intent);
		NotificationCenter.addObserver(this, "kt.chat.blockedlist.get.success");
	}

	@Override
	protected int getLayoutId() {
		return 0;
	}

	@Override
	protected View createContent(Context context) {
		// onNotification writes into this adapter, so the content must be created before a reply
		// is handled.
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		ListView listView = new ListView(context);
		listView.setAdapter(adapter);
		return listView;
	}

	@Override
	protected View createHeaderView(Context context) {
		DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
		params.showCloseButton = true;
		params.titleText = context.getString(R.string.block_list_title);
		return DialogViewFactory.buildDialogView(context, this, params);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		showContent();
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// Asking on every resume picks up changes made while the page was out of view.
		KTChat.requestBlockedList(context);
	}

	@Override
	protected void onNotification(Notification notification) {
		if (notification.matchesName("kt.chat.blockedlist.get.success")) {
			// Clearing first keeps repeated replies from adding the same users twice.
			adapter.clear();
			for (KTChatUser user : (ArrayList<KTChatUser>) notification.obj) {
				// Rows show the nickname as stored, so an empty nickname gives a blank row rather
				// than the fallback displayName would give.
				adapter.add(user.nickname);
			}
		}
	}
}
