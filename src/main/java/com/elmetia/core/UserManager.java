package com.elmetia.core;


import com.elmetia.community.MessageListResult;
import com.elmetia.core.message.MessageApi;
import com.elmetia.notice.NoticeArrayStack;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.PreferenceUtil;

/**
 * Fetches the user's latest messages and hands them to the notice stack.
 */
public class UserManager {
	/**
	 * Built when the class loads, so every caller shares this one instance.
	 */
	private static final UserManager instance = new UserManager();

	public static UserManager getInstance() {
		return instance;
	}

	/** Asks the server for the messages after the last one seen. */
	public void refresh() {
		// With no stored id, "0" is sent as the last message id.
		String lastId = PreferenceUtil.getPreferences(AppContext.getContext()).getString("kt_query_last_msgid", "0");
		MessageApi.getLatestMessages(lastId, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				onLatestMessagesLoaded(success, result, error);
			}
		});
	}

	/**
	 * Only a successful answer reaches the notice stack, and its result must be a
	 * MessageListResult; a failure adds nothing.
	 */
	public void onLatestMessagesLoaded(boolean success, Object result, Object error) {
		if (success) {
			NoticeArrayStack.getInstance().addNotices(((MessageListResult) result).getItems());
		}
	}
}
