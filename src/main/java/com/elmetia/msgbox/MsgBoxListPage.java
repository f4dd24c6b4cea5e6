/*
 * Shows the user's received messages as a paged list and runs the per-message actions. Loading
 * starts in onViewCreated: loadPageData first asks for the latest messages when pageOffset is 0,
 * then loadMessages fetches 15 entries at that offset, turns them into MessageCell rows, replaces
 * or appends them through showItems and reports unread ones as read. pageOffset is the shared
 * cursor: loadMessages advances it, and refresh and login changes reset it to 0 before reloading.
 * Row taps arrive in onItemAction, which starts a request per action and updates the list or opens
 * another page from its callback.
 */
package com.elmetia.msgbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceUtil;
import com.lanvotec.util.SysUtils;
import com.elmetia.analytics.Analytics;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.community.FriendModel;
import com.elmetia.community.LikeRecord;
import com.elmetia.community.Notice;
import com.elmetia.community.RewardResult;
import com.elmetia.community.Topic;
import com.elmetia.core.AppContext;
import com.elmetia.core.BadgeManager;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.CoreState;
import com.elmetia.core.Flags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.UserManager;
import com.elmetia.core.message.MessageApi;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.core.panel.ListPage;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.core.panel.PopupMenuUtil;
import com.elmetia.feed.MessageCell;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTError;
import com.elmetia.profile.AccountSettingsPage;
import com.elmetia.res.Res;
import com.elmetia.community.MessageListResult;
import com.elmetia.reward.RewardRequester;
import com.elmetia.tools.Toaster;
import com.elmetia.topic.TopicReplyPage;
import com.elmetia.ui.Dialogs;
import com.elmetia.widget.menu.ActionMenu;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 显示已收信息列表的页面
 */
public class MsgBoxListPage extends ListPage implements FeedPage {

	/**
	 * Rows backing the adapter: replaced on the first page, appended to for later pages and
	 * dropped in onDestroy.
	 */
	private ArrayList<BaseListItem> items;
	/**
	 * Offset for the next getMessageList call, taken from the server's nextOffset; 0 means load
	 * from the start, which also triggers the latest-messages request.
	 */
	private int pageOffset = 0;
	ListView listView;
	View footerView = getFooterView();
	/**
	 * Cleared by showItems; onRefreshed resets and reloads only while it is false.
	 */
	private boolean loading;

	public MsgBoxListPage(Context context, Intent intent) {
		super(context, intent);
		BadgeManager.setBadge(
				1,
				false);
	}

	@Override
	protected View createHeaderView(final Context context) {
		// 消息列表界面
		DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
		params.titleText = context.getString(Res.ResString.msgbox_title);

		// The close button appears only in message-box mode with Flags.showCloseButton set.
		boolean showWarningToRegister = false;
		if(Flags.messageBoxMode){
			showWarningToRegister=Flags.showCloseButton;
		}
		
		if(showWarningToRegister){
			params.showCloseButton = true;
		}
		// In message-box mode the header gets the clear button; otherwise a logged-in user gets
		// the account button and a logged-out user gets neither.
		if (Flags.messageBoxMode) {
			// Show the clear message button
			params.addButton(Res.DrawableRes.ic_clear_messages, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final ListView messageList = (ListView) getContentView().findViewById(Res.IdRes.msgbox_list);
					final String message = context.getString(Res.ResString.msgbox_clear_confirm);
					// The confirmation dialog only opens when the list has at least one row.
					if (messageList != null && ItemAdapter.from(messageList) != null && ItemAdapter.from(messageList).getCount() > 0) {
						Dialogs.showMessageDialog(context, null, message, Res.ResString.dialog_positive, Res.ResString.dialog_negative, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The dialog can be confirmed after the page is gone, so the
								// destroyed check comes first; the request only starts when
								// handleUserTokenExpiredDefault returns true.
								if(!MsgBoxListPage.this.isDestroyed()){
									if(PageUtils.handleUserTokenExpiredDefault(MsgBoxListPage.this)){
										MsgBoxListPage.this.startLoading();
										int requestId = MessageApi.emptyMessageBox(new KTNetRequestListener() {
											
											@Override
											public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object executeResult) {
												MsgBoxListPage.this.stopLoading();
												if (success) {
													final ItemAdapter adapter = ItemAdapter.from(messageList);
													// On success the adapter is emptied locally and the
													// empty text is shown, without reloading from the
													// server.
													adapter.clear();
													adapter.refresh();
													TextView emptyView = (TextView) MsgBoxListPage.this.getContentView().findViewById(Res.IdRes.msgbox_empty_text);
													emptyView.setVisibility(View.VISIBLE);
													emptyView.setText(Res.ResString.msgbox_empty);
												} else {
													PageUtils.showErrorToast(executeResult);
												}
											}
										});
										MsgBoxListPage.this.addRequestTag(requestId);
										MsgBoxListPage.this.hideLoadMoreFooter();
									}
								}
							}
						}, true);
					}
				}
			});
		} else if (LoginManager.isLoggedIn()) {
			// View account information
			params.addButton(Res.DrawableRes.ic_account, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPage(context, new AccountSettingsPage(context, null));
				}
			});
		}
		return DialogViewFactory.buildDialogView(context, this, params);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		PanelManager.markActionHandled("action-open-msgbox");
		// Only outside message-box mode does the page follow login changes, since only then does
		// the header depend on login state.
		if (!Flags.messageBoxMode) {
			NotificationCenter.addObserver(this,
					"kt.loginstatus.changed");
		}

		listView = (ListView) view.findViewById(Res.IdRes.msgbox_list);
		listView.addFooterView(getFooterView());
		// The footer is added so the ListView owns it, then collapsed with GONE and a negative top
		// padding equal to its height; showLoadMoreFooter reverses this.
		getFooterView().setVisibility(View.GONE);
		getFooterView().setPadding(0, -getFooterView().getHeight(), 0, 0);

		bindAdapterView(listView);
		startLoading();
		// pageOffset is still 0 here, so this first load requests the latest messages before the
		// list.
		loadPageData();
	}

	@Override
	protected void onNotification(Notification n) {
		String name = n.name;
		if ("kt.loginstatus.changed".equals(name)) {
			// Rebuilds the header so the account button matches the new login state, then reloads
			// from the first page.
			replaceHeader();
			pageOffset = 0;
			reloadPage();
		}
	}

	@Override
	protected int getLayoutId() {
		return Res.LayoutRes.msgbox_list_page;
	}

	@Override
	protected int[] getClickableIds() {
		return null;
	}

	@Override
	public void onDestroy(Context context) {
		BadgeManager.setBadge(
				1,
				false);
		items = null;
		// The message caches held by CoreState are cleared along with this page's rows.
		CoreState.messageCache.clear();
		CoreState.messageUserCache.clear();
		super.onDestroy(context);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
	}

	@Override
	public void onItemAction(BaseListItem caller, int msg, Object obj) {
		// The cast runs before the switch, so obj must be a Notice or null for every msg value,
		// including those that fall to default.
		Notice liked = (Notice) obj;
		switch (msg) {
		case 7: // open topic
			openTopic(liked);
			break;
		case 4: // follow
			toggleFollow(caller,liked);
			break;
		case 5: // claim rewards
			claimRewards(liked);
			break;
		case 6: // popup menu
			final BaseListItem item = caller;
			final Notice notice = liked;
			PopupMenuUtil.PopupMenuParams params = new PopupMenuUtil.PopupMenuParams();
			params.menuRes = Res.MenuRes.msgbox_item_menu;
			params.listener = new ActionMenu.MenuActionListener() {
				@Override
				public void onDismiss(ActionMenu menu) {}

				@Override
				public void onMenuItemClick(ActionMenu source, MenuItem menuItem) {
					// Only the msgbox_menu_action entry does anything, and it takes the same
					// delete path as case 2.
					if (menuItem.getItemId() == Res.IdRes.msgbox_menu_action) {
						acceptRequest(item, notice);
					}
				}
			};
			fillBounds(params);

			PopupMenuUtil.showPopupMenuForList((Activity) getHostContext(), listView, item, params);
			break;
		// acceptRequest deletes the message on the server and removes its row.
		case 2: // accept request
			acceptRequest(caller, liked);
			break;
		case 3: // open promotion
			// The promotion request has no listener, so the toast shows promotionText at once
			// without waiting for the response.
			addRequestTag(MessageApi.getPromotion(liked.messageId, null));
			Toaster.showLong(liked.promotionText);
			break;
		case 0:
			  //点击预览图片,跳转到图片预览页面
			  String cdnUrl = liked.imageUrl;
			  PageUtils.showImageViewer(null, null, cdnUrl, this);
			break;
		default:
			break;
		}
	}

	public boolean showBackButton() {
		return !Flags.rootPage;
	}

	/**
	 * Remove message item from listview
	 * @param item MessageCell.
	 */
	public void removeItem(MessageCell item) {
		// Looks the list up by id each time and does nothing when the content view has no such
		// list.
		ListView list = (ListView) getContentView().findViewById(Res.IdRes.msgbox_list);
		if (list != null) {
			final ItemAdapter adapter = ItemAdapter.from(list);
			adapter.removeItem(item);
			adapter.refresh();
		}
	}

	public void claimRewards(Notice notice) {
		final String deviceId = SysUtils.generateDeviceId(AppContext.getContext());
		// On success the rewards are added to CoreState and the panel dismissal is scheduled; on
		// failure executeResult must be a KTError, whose description is toasted and whose code is
		// logged.
		addRequestTag(MessageApi.requestDeeplink(notice.messageId, deviceId, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object executeResult) {
				if (success) {
					RewardResult rewardResult = (RewardResult)result;
					CoreState.getInstance().addRewards(rewardResult.rewards);
					PanelManager.scheduleDismiss();
				} else {
					KTError error = (KTError) executeResult;
					final String errorString = error.description;
					final int errorCode = error.code;
					Toaster.show(errorString);
					KTLog.e("YpMsgBoxListPage", "getRewards failed, errorCode = " + errorCode);
				}
			}
		}));
	}

	@Override
	public int[] getAdapterIds() {
		return new int[]{Res.IdRes.msgbox_list};
	}
	
	private void toggleFollow(final BaseListItem caller,Notice notice) {
		// The row is told through handleAction only when the request succeeds and the page is
		// still alive; a failure changes nothing on screen.
		RewardRequester.requestRewards(this, notice.messageId, true,new KTNetRequestListener() {
			
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result,
					Object executeResult) {
				if(!MsgBoxListPage.this.isDestroyed() && success){
					caller.handleAction(1, 0, null);
				}
			}
		});
	}

	private void openTopic(Notice notice) {
		// Opens TopicReplyPage with the returned Topic under the bundle key model and records an
		// analytics event; a failure, or a success with no result, goes to the error branch, which
		// reads executeResult as a KTError.
		addRequestTag(MessageApi.clickMessage(notice.messageId,new KTNetRequestListener() {
			
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result,
					Object executeResult) {
				if(success && result!=null){
					Topic topic = (Topic)result;
					HashMap<String, Object> bundle = new HashMap<String,Object>();
					bundle.put("model", topic);
					openPage(getHostContext(),new TopicReplyPage(AppContext.getContext(),null,bundle));
					Analytics.recordEvent(AppContext.getContext(), "elmetia_community_topic_detail_click", null);
				}else{
					KTError error = (KTError) executeResult;
					final String errorString = error.description;
					final int errorCode = error.code;
					Toaster.show(errorString);
					KTLog.e("YpMsgBoxListPage", "gotopic failed, errorCode = " + errorCode);
				}
			}
		}));
	}

	private void acceptRequest(final BaseListItem caller,Notice notice) {
		// Nothing happens when handleUserTokenExpiredDefault returns false; otherwise the spinner
		// runs until the delete completes, and only success removes the row, which must be a
		// MessageCell.
		if(PageUtils.handleUserTokenExpiredDefault(this)){
			startLoading();
			addRequestTag(MessageApi.deleteMessage(notice.messageId,new KTNetRequestListener() {
				
				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object executeResult) {
					MsgBoxListPage.this.stopLoading();
					if(success){
						removeItem((MessageCell) caller);
					}else{
						PageUtils.showErrorToast(executeResult);
					}
				}
			}));
		}
	}

	private ArrayList<BaseListItem> toItems(ArrayList<LikeRecord> liked) {
		// A null list yields an empty one; every record must be a Notice, because each is cast
		// before being wrapped in a MessageCell.
		final int numRecords = liked==null ?0 : liked.size();
		ArrayList<BaseListItem> items = new ArrayList<BaseListItem>();
		for (int i = 0; i < numRecords; i++) {
			final Notice li = (Notice) liked.get(i);
			items.add(new MessageCell(this, li));
		}
		return items;
	}

	private void showItems(ArrayList<BaseListItem> result,int prevCount) {
		loading = false;
		final View mainLayout = getContentView();
		final ListView listview = (ListView) (mainLayout.findViewById(Res.IdRes.msgbox_list));
		// When hasNoItems says the earlier page index had nothing, a fresh adapter is built on the
		// result; otherwise each new row is bound to the existing adapter and appended to items
		// before a single refresh.
		if(hasNoItems(prevCount)){
			items = result;
			listview.setAdapter(new ItemAdapter(getHostContext(), listview, items));
		}else {
			final ItemAdapter adapter = ItemAdapter.from(listview);
			final int length = result==null?0:result.size();
			for (int i = 0; i < length; i++) {
				final BaseListItem item = result.get(i);
				item.setAdapter(adapter);
				items.add(item);
			}
			adapter.refresh();
		}
	}

	private void markAsRead(ArrayList<LikeRecord> liked) {
		// Collects the ids of records whose status is "0" into a comma-prefixed string: ids 11
		// ("0"), 12 ("1") and 13 ("0") give ",11,13". Records with a null status or id are
		// skipped.
		String messageIds = "";
		final int numRecords = liked.size();
		for (int i = 0; i < numRecords; i++) {
			final Notice liked_ = (Notice) liked.get(i);
			final String status = liked_.status;
			final String messageId = liked_.messageId;
			if (status == null || messageId == null) {
				continue;
			}
			if (status.equals("0")) {// 0 unread, 1 read.
				messageIds = messageIds + "," + messageId;
			}
		}
		final String deviceId = SysUtils.generateDeviceId(getHostContext());
		final String gameId = CategoryRegistry.gameId + "";
		final FriendModel user = LoginManager.getLoginUser();
		String userToken = null;
		if(user!=null){
			userToken = user.userToken;
		}
		// readMessages is sent with no listener, and only when at least one unread id was found.
		if(!TextUtils.isEmpty(messageIds)){
			MessageApi.readMessages(messageIds,null);
		}
	}

	private void loadMessages() {
		// Page size is 15, matching the value passed to onDataLoaded below.
		int info = MessageApi.getMessageList(pageOffset, 15, new KTNetRequestListener() {
			
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object executeResult) {
				if(!MsgBoxListPage.this.isDestroyed()){
					ArrayList<BaseListItem> messageItems = null;
					// Read before showItems adds rows, so showItems can tell a first load from a
					// later one.
					final int prevCount = getPageIndex();
					MsgBoxListPage.this.stopLoading();

					MessageListResult resultData = null;
					MsgBoxListPage.this.getRefreshView().finishRefresh();
					if(success){
						resultData = (MessageListResult) result;
						if(resultData != null){
							ArrayList<LikeRecord> data = resultData.getItems();
							if (data == null || data.size() == 0) {
								TextView empty = (TextView) MsgBoxListPage.this.getContentView().findViewById(Res.IdRes.msgbox_empty_text);
								empty.setVisibility(View.VISIBLE);
								empty.setText(Res.ResString.msgbox_empty);
							} else {
								MsgBoxListPage.this.getContentView().findViewById(Res.IdRes.msgbox_empty_text).setVisibility(View.GONE);
							}
							// nextOffset must be a decimal integer string, since Integer.parseInt
							// throws otherwise; the parsed value is the offset for the next load.
							pageOffset = Integer.parseInt(resultData.nextOffset);
							messageItems = toItems(data);
							showItems(messageItems, prevCount);
							markAsRead(data);
						}
						MsgBoxListPage.this.showContent();
					}else{
						KTError error = (KTError) executeResult;
						final int errorCode = error.code;
						KTLog.d("YpMsgBoxListPage", "postRequestStoreData failed, errorCode = " + errorCode);
						Toaster.show(error.description);
						MsgBoxListPage.this.showEmptyState();
					}
					// onDataLoaded gets the result, or null on failure, plus an error flag that is
					// the inverse of success.
					boolean rs = !success;
					MsgBoxListPage.this.onDataLoaded(resultData,rs, 15);
				}
			}
		});
		addRequestTag(info);
	}

	@Override
	protected void loadPageData() {
		// At offset 0, as on first view, refresh or login change, getLatestMessages is sent with
		// the id stored under kt_query_last_msgid ("0" if none), and loadMessages runs from its
		// callback whether or not it succeeded; a later page such as offset 15 sends only the list
		// request.
		if (pageOffset == 0) {
			SharedPreferences prefs = PreferenceUtil.getPreferences(AppContext.getContext());
			final String lastmsgid = prefs.getString("kt_query_last_msgid", "0");
			int infoSender1 = MessageApi.getLatestMessages(lastmsgid,new KTNetRequestListener() {
				
				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object executeResult) {
					UserManager.getInstance().onLatestMessagesLoaded(success, result, executeResult);
					loadMessages();
				}
			});
			addRequestTag(infoSender1);
		} else {//only load messages when reload
			loadMessages();
		}
	}

	
	@Override
	protected boolean showLoadMoreFooter() {
		// Shows the footer with 20px padding above and below, reversing the collapse done by
		// hideLoadMoreFooter.
		getFooterView().setVisibility(View.VISIBLE);
		getFooterView().setPadding(0, 20, 0, 20);
		return true;
	}

	@Override
	protected boolean hideLoadMoreFooter() {
		getFooterView().setVisibility(View.GONE);
		getFooterView().setPadding(0, -getFooterView().getHeight(), 0, 0);
		return true;
	}
	
	@Override
	public void onRefreshed(){
		super.onRefreshed();
		// A refresh during a load only stops the pull indicator; otherwise the list restarts at
		// offset 0.
		if (!loading) {
			pageOffset = 0;
			reloadPage();
		} else {
			getRefreshView().finishRefresh();
		}
	}
	
	@Override
	public void onResume(Context context) {
		super.onResume(context);
		showContent();
	}
}
