/*
 * A page inside the notice pager that shows one notice's title, text, optional image and a row of
 * user avatars. The action button depends on the notice type. "notification" opens actionUrl or
 * simply dismisses. "reward" claims rewards, logging in first if needed. "deeplink" requests
 * deeplink rewards. Results go back through ResultCallback to NoticeManager, which picks what to
 * show next.
 */
package com.elmetia.notice2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapCallback;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.community.FriendModel;
import com.elmetia.community.ImageItem;
import com.elmetia.community.LikeListResponse;
import com.elmetia.community.LikeRecord;
import com.elmetia.community.Notice;
import com.elmetia.community.RewardResult;
import com.elmetia.core.AppContext;
import com.elmetia.core.BadgeManager;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.CoreState;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.message.MessageApi;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.feed.ImagesAdapter;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.notice.NoticeArrayStack;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.open.KTUser;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.Res;
import com.elmetia.res.Res.DimenRes;
import com.elmetia.res.Res.IdRes;
import com.elmetia.res.Res.LayoutRes;
import com.elmetia.community.RewardResponse;
import com.elmetia.tools.Toaster;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;

public class NoticeView extends LifeCyclePage {
	private Notice notice;
	private NoticeParams params;
	private ResultCallback listener;
	
	/**
	 * Avatars gathered over repeated random-user requests, with no user id repeated.
	 */
	private ArrayList<ImageItem> items = new ArrayList<ImageItem>();
	/**
	 * Avatar cap: 8 in landscape and 6 in portrait, set by the constructor; any other orientation
	 * keeps 8.
	 */
	private int maxItems = 8;
	/**
	 * loadRewardList stops after maxRequestCount requests even if it has fewer than maxItems
	 * avatars.
	 */
	private int requestCount = 0;
	private int maxRequestCount = 3;
	

	/**
	 * Registers for token-expiry and login-finish notifications before reading the orientation to
	 * set the avatar cap.
	 */
	public NoticeView(Context context,Notice notice, NoticeParams params, ResultCallback listener) {
		super(context);
		NotificationCenter.addObserver(this, "kt.token.expired");
		NotificationCenter.addObserver(this, "kt.loginregister.finish");
		Configuration config = context.getResources().getConfiguration(); 
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			maxItems = 8;
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			maxItems = 6;
		}
		this.notice = notice;
		this.params = params;
		this.listener = listener;
		
	}
	/**
	 * Claims the rewards for notice.messageId. On success rewardStatus becomes "2" and the
	 * pending panel is swapped for the action panel. Reward items are shown only if the response
	 * belongs to these message ids. "kt.snslogin.result" is posted after success and after
	 * failure.
	 */
	private void openPage(final Notice notice) {
		SysUtils.generateDeviceId(AppContext.getContext());
		String gameId = CategoryRegistry.gameId + "";
		String messageIds = notice.messageId;
		FriendModel user = LoginManager.getLoginUser();
		String token = null;
		if (user != null) {
			token = user.userToken;
		}
		startAsyncLoad();
		MessageApi.requestRewards(messageIds, new KTNetRequestListener() {
			
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object data,Object error) {
				// Reached for both outcomes, so the loading state clears even when the claim
				// fails.
				stopLoading();
				Context context = AppContext.getContext();
				if (success) {
					// The same object is removed and added back after its status changes, so the
					// active list holds it with rewardStatus "2".
					CoreState.activeNotices.remove(notice);
					notice.rewardStatus = "2";
					CoreState.activeNotices.add(notice);
					// The page may already be torn down when the reply arrives, so the panel swap
					// is skipped then.
					if(getContentView()!=null){
						RelativeLayout src_show = (RelativeLayout) getContentView().findViewById(Res.IdRes.noticeRewardPending);
						View dst_show = getContentView().findViewById(Res.IdRes.noticeAction);
						src_show.setVisibility(View.GONE);
						dst_show.setVisibility(View.VISIBLE);
					}
					RewardResponse result = (RewardResponse) data;
					if (result != null && result.isSuccess(notice.messageId)) {
						ArrayList<KTRewardItem> rewardItems = new ArrayList<KTRewardItem>();
						if (result != null) {
							for (int i = 0; i < result.getItems().size(); i++) {
								rewardItems.add((KTRewardItem) result.getItems().get(i));
							}
						}
						CoreState.getInstance().addRewards(rewardItems);
					}
				} else {
					// On failure the error's description is shown as a toast and its code is
					// logged.
					KTError err = (KTError) error;
					String errorMsg = err.description;
					int errorCode = err.code;
					Toaster.show(errorMsg);
					KTLog.e("KTNoticeController", "getRewards failed, errorCode = " + errorCode);
				}
				NotificationCenter.postNotification(new Notification("kt.snslogin.result"));
			}
		});
	}

	/**
	 * Wraps each avatar in an ImagesAdapter and sizes the list to fit them. Example: 3 items, a
	 * user size of 40 px and spacing of 5 px give a width of 3*40 + 2*5 + 30 = 160 px. With no
	 * items the footer is hidden: INVISIBLE, keeping its space, in portrait when there is an
	 * image, and GONE otherwise.
	 */
	private void bindRewardList(ArrayList<ImageItem> items, Context context, HorizontalListView myScrollView, String imageUrl, LinearLayout footerView2) {
		ArrayList<BaseListItem> baseItems = new ArrayList<BaseListItem>();
		int size = items == null ? 0 : items.size();
		for (int i = 0; i < size; i++) {
			baseItems.add(new ImagesAdapter(items.get(i)));
		}
		if(size >0){
			LinearLayout.LayoutParams params= (LinearLayout.LayoutParams) myScrollView.getLayoutParams();
			params.width=size*context.getResources().getDimensionPixelSize(DimenRes.noticeUserSize)+(size-1)*context.getResources().getDimensionPixelSize(DimenRes.noticeUserSpacing)+30;
			params.setMargins(15,0,0,0);
			myScrollView.setLayoutParams(params);
		}else{
			Configuration config = ((Activity) AppContext.getContext()).getResources().getConfiguration(); 
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT){
					if(imageUrl!=null&&!"".equals(imageUrl)){
						footerView2.setVisibility(View.INVISIBLE);
					}else{
						footerView2.setVisibility(View.GONE);
					}
			}else{
				footerView2.setVisibility(View.GONE);
			}

			
		}
		// The adapter is attached even when it is empty, so the list is reset to nothing.
		ItemAdapter adapter = new ItemAdapter(context, myScrollView, baseItems);
		myScrollView.setAdapter(adapter);
		myScrollView.setSelection(0);
		adapter.notifyDataSetChanged();
		adapter.refresh();
	}

	/**
	 * Marks the notice's messages read on the server, skipped when messageId is empty.
	 * onViewCreated calls this, so showing the page marks them read.
	 */
	private void dismissPage(Notice notice) {
		if (!notice.messageId.equals("")) {
			int requestId = MessageApi.readMessages(notice.messageId, null);
			addRequestTag(requestId);
		}
	}

	/**
	 * On a successful login it claims the rewards through openPage; on failure it only posts
	 * "kt.snslogin.result". In both cases it sets NoticeManager.loginRequested.
	 */
	private KTAccountManager.KTLoginListener createLoginListener() {
		return new KTAccountManager.KTLoginListener() {
			@Override
			public void onLoginResult(boolean success, KTUser user, KTError error) {
				NoticeManager.loginRequested = true;
				if (success) {
					openPage(notice);
				} else {
					NotificationCenter.postNotification(new Notification("kt.snslogin.result"));
				}

			}
		};
	}

	/**
	 * Fills the page from the notice and picks the button's behaviour by notice.type, which must
	 * be non-null. A type other than the three handled leaves the button with its layout text and
	 * no click handler.
	 */
	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		final ImageView backgroundImage = (ImageView) rootView.findViewById(IdRes.noticeImage);
		final TextView title = (TextView) rootView.findViewById(IdRes.noticeTitle);
		title.setText(notice.title);
		final TextView subTitle = (TextView) rootView.findViewById(IdRes.noticeContent);
		subTitle.setText(notice.content);

		final TextView cancel = (TextView) rootView.findViewById(IdRes.noticeAction);
		final LinearLayout footerView = (LinearLayout) rootView.findViewById(IdRes.noticeFooter);
		final TextView footerText = (TextView) rootView.findViewById(IdRes.noticeFooterText);
		final HorizontalListView rewardListView = (HorizontalListView) rootView.findViewById(IdRes.noticeUserList);
		final RelativeLayout src_show = (RelativeLayout) rootView.findViewById(IdRes.noticeRewardPending);
		final View dst_show = rootView.findViewById(IdRes.noticeAction);
		final RelativeLayout img_box = (RelativeLayout) rootView.findViewById(IdRes.noticeImageBox);

		// Tablets get a wider image and image box; img_box may be missing from the layout, so it
		// is checked.
		if (Toaster.isTablet(AppContext.getContext())) { // tablet
			Resources res = AppContext.getContext().getResources();
			LinearLayout.LayoutParams notice_imglayout = (LinearLayout.LayoutParams) backgroundImage.getLayoutParams();
			notice_imglayout.width = res.getDimensionPixelSize(DimenRes.noticeImageWidthTablet);
			backgroundImage.setLayoutParams(notice_imglayout);
			if (img_box != null) {
			    LinearLayout.LayoutParams boxLayout = (LinearLayout.LayoutParams) img_box.getLayoutParams();
			    boxLayout.width = res.getDimensionPixelSize(DimenRes.noticeImageBoxWidthTablet);
			    boxLayout.setMargins(res.getDimensionPixelSize(DimenRes.noticeImageBoxMarginLeftTablet), res.getDimensionPixelSize(DimenRes.noticeImageBoxMarginTopTablet), res.getDimensionPixelSize(DimenRes.noticeImageBoxMarginRightTablet), 0);
			    img_box.setLayoutParams(boxLayout);
			}
		}

		final String imageUrl = notice.imageUrl;
		final String type = notice.type;
		final String actionUrl = notice.actionUrl;

		cancel.setOnTouchListener(new TouchListener());

		dismissPage(notice);
		// The footer starts visible with the hint; the branch for a notification without an action
		// URL hides the text again.
		footerText.setVisibility(View.VISIBLE);
		footerView.setVisibility(View.VISIBLE);
		footerText.setText(AppContext.getContext().getResources().getString(Res.ResString.noticeFooterHint));
		
		if (imageUrl == null || "".equals(imageUrl)) {
			backgroundImage.setVisibility(View.GONE);
		} else {
			backgroundImage.setVisibility(View.VISIBLE);
			// A failed load leaves the image view visible but empty.
			BitmapHelper.getFullImageCache().loadBitmap(imageUrl, new BitmapCallback() {
				
				@Override
				public void onLoadFailed() {

				}
				
				@Override
				public void onBitmapLoaded(Bitmap result) {
					if (result != null) {
						backgroundImage.setImageBitmap(result);
					}
				}
			});
		}

		if (type.equals("notification")) {
			if (!TextUtils.isEmpty(actionUrl)) {
				loadRewardList(getHostContext(), rewardListView, imageUrl, footerView);

				cancel.setText(AppContext.getContext().getResources().getString(Res.ResString.noticeGo));
				cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no network the tap does nothing.
						if(SysUtils.isNetworkAvailable(AppContext.getContext())){
    						// Marks the messages read again, with a listener so failures are
    						// toasted; the page goes on without waiting for the reply.
    						MessageApi.readMessages(notice.messageId, new KTNetRequestListener() {
    							@Override
    							public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
    								Context context = AppContext.getContext();
    								if (!success) {
    									KTError err = (KTError) error;
    									String errorMsg = err.description;
    									int errorCode = err.code;
    									Toaster.show(errorMsg);
    									KTLog.e("KTNoticeController", "game/message/promotion failed, errorCode = " + errorCode);
    								}
    							}
    						});
    						NoticeArrayStack.getInstance().removeNotice(notice);
    						// Order matters: the result callback runs, the URL opens, then dismiss
    						// resets NoticeManager's state.
    						listener.onResult(false,notice);
    						Toaster.openUrl(actionUrl);
    						NoticeManager.dismiss();
    					}
					}
				});
			} else {
				cancel.setText(AppContext.getContext().getResources().getString(Res.ResString.noticeOk));
				cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Here dismiss runs before the callback, so remainingShows is back to 1
						// when the callback decides whether to show the next notice.
						NoticeManager.dismiss();
						listener.onResult(false,notice);
					}
				});
				// Without an action URL the footer keeps its space in landscape, and in portrait
				// only when there is an image; the hint text is hidden either way.
				Configuration config = context.getResources().getConfiguration(); 
				if (config.orientation == Configuration.ORIENTATION_LANDSCAPE){//横屏
				    footerView.setVisibility(View.INVISIBLE);
				}else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
    					if(imageUrl!=null&&!"".equals(imageUrl)){
    					    footerView.setVisibility(View.INVISIBLE);
    					}else{
    					    footerView.setVisibility(View.GONE);
    					}
				}
				footerText.setVisibility(View.INVISIBLE);
			}
		} else if (type.equals("reward")) {

			loadRewardList(getHostContext(), rewardListView, imageUrl, footerView);

			cancel.setText(AppContext.getContext().getResources().getString(Res.ResString.noticeClaimReward));
			// Logs in first when needed, and the login listener claims on success. loginRequested
			// is cleared right after the click; a later login result sets it again.
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!LoginManager.isLoggedIn()) {
					    LoginManager.loginOrShowDialog(true, 0, createLoginListener());
					} else {
						openPage(notice);
					}
					NoticeManager.loginRequested = false;
				}
			});
			// A notice already claimed, with rewardStatus "2", opens with the action view in place
			// of the pending panel.
			if (notice.rewardStatus.equals("2")) {
				src_show.setVisibility(View.GONE);
				dst_show.setVisibility(View.VISIBLE);
			}
		} else if (type.equals("deeplink")) {
			loadRewardList(getHostContext(), rewardListView, imageUrl, footerView);
			cancel.setText(AppContext.getContext().getResources().getString(Res.ResString.noticeGo));
			cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					final String messageId = notice.messageId;

					startAsyncLoad();

					// The deeplink request carries the device id. On success it adds the returned
					// rewards, schedules a panel dismiss and closes the dialog.
					int requestId = MessageApi.requestDeeplink(messageId, SysUtils.generateDeviceId(AppContext.getContext()), new KTNetRequestListener() {

						@Override
						public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
							stopLoading();
							Context context = AppContext.getContext();
							if (success) {

								RewardResult result = (RewardResult) data;
								CoreState.getInstance().addRewards(result.rewards);
								PanelManager.scheduleDismiss();
								if(params.dialog!=null)
								params.dialog.close(AppContext.getContext());
							} else {
								KTError err = (KTError) error;
								String errorMsg = err.description;
								int errorCode = err.code;
								Toaster.show(errorMsg);
								KTLog.e("KTNoticeController", "getRewards failed, errorCode = " + errorCode);
							}
						}
					});
					// The result callback runs at once, without waiting for the reply, so the
					// notice leaves the stack even if the request later fails.
					addRequestTag(requestId);
					NoticeArrayStack.getInstance().removeNotice(notice);
					listener.onResult(false,notice);
				}
			});

		}
		//display label
		if (!TextUtils.isEmpty(notice.label)) {
            String label = notice.label;
            // A label overrides the button text set above and is cut to its first 10 characters; a
            // 14-character label keeps characters 0 to 9.
            if (label.length() > 10) {
                cancel.setText(label.substring(0, 10));
            } else {
                cancel.setText(label);
            }
		}

		showContent();

	}

	/**
	 * Asks for 20 random users per call and keeps users that have a head image and a user id not
	 * already in items, up to maxItems. The reply calls this again until items is full or
	 * requestCount reaches maxRequestCount, then binds. Example in portrait, cap 6: the first
	 * reply gives 4 usable users, so a second request runs; if it adds 2, the list is bound. A
	 * failed or null reply ends the chain without binding.
	 */
	protected void loadRewardList(final Context context, final HorizontalListView myScrollView, final String imageUrl, final LinearLayout footerView) {
		requestCount ++;
		startAsyncLoad();
		int que = MessageApi.getRandomUsers(20, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
				stopLoading();
				if (success) {
					LikeListResponse result = (LikeListResponse) data;
					if (result != null) {
						ArrayList<LikeRecord> largeItems = result.getItems();
						for (int i = 0; i < largeItems.size() && items.size() < maxItems; i++) {
							ImageItem item = (ImageItem) largeItems.get(i);
							String userId = item.getUserId();
							String headUrl = item.getHeadUrl();
							if (headUrl == null || headUrl.equals("")) {
								continue;
							}
							// An item is appended only when the scan reaches the last entry
							// without a match; a matching id breaks out first.
							if (items.size() > 0) {
								for (int j = 0; j < items.size(); j++) {
									String itemId = items.get(j).getUserId();
									if (userId.equals(itemId)) {
										break;
									}
									if (j == items.size() - 1) {
										items.add(item);
									}
								}
							} else {
								items.add(item);
							}
						}

						// Binds when the cap is reached or the request limit is used up; otherwise
						// it requests another batch.
						if (!(items.size() < maxItems && requestCount < maxRequestCount)) {
							bindRewardList(items, context, myScrollView, imageUrl, footerView);
						} else {
							loadRewardList(context, myScrollView, imageUrl, footerView);
						}
					}

				}
			}
		});
		addRequestTag(que);
	}

	@Override
	protected void onNotification(Notification notification) {
		super.onNotification(notification);
		// A successful re-login also claims this notice's rewards through
		// createLoginListener, whatever the notice type.
		if ("kt.token.expired".equals(notification.name)) {
			Toaster.show(Res.ResString.tokenExpired);
			LoginManager.loginOrShowDialog(true, 0, createLoginListener());
		}
	}

	@Override
	public int[] getClickableIds() {
		// No ids are routed to this page's onClick; the buttons use their own listeners.
		return null;
	}
	
	@Override
	public void onClick(View v) {

	}
	
	@Override
	protected int getLayoutId() {
		return LayoutRes.noticePage;
	}
	
	@Override
	public void onBackPressed(Context context) {

	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
	}
	
	@Override
	protected View createRootView(Context context) {
		// Badge 32 is cleared each time the root view is created.
		BadgeManager.setBadge(32, false);
		return super.createRootView(context);
	}

	public interface ResultCallback {
		/**
		 * Every caller in this page passes false for isCancel; NoticeManager stores it as
		 * loginRequested.
		 */
		public void onResult(boolean isCancel,Notice notice);
	}
}
