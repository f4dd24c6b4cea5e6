/*
 * Runs a chat page for a one-to-one chat (chatType 1) or a group chat (chatType 2), with a message
 * list, a text and emoji input bar, a hold-to-talk voice button, and photo and camera sending. The
 * constructor picks the target, and onViewCreated builds the views, the emoji pager and the
 * listeners, then starts the user-info or group-key request and avatar loading, which in turn asks
 * KTChat for messages. Results come back through onNotification, which turns KTChatMessage objects
 * into SendMessageItem or ReceiveMessageItem rows in an ItemAdapter and later updates those rows
 * by recordId. Voice recording is a chain of touch events, Handler message codes, a one-second
 * Timer and a volume-polling thread, and they all share the talk fields and the static isTalking
 * flag. Message playback is driven by playQueue and onItemAction codes 15 and 16.
 */
package com.elmetia.chat.chatpanel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.KeyboardUtil;
import com.lanvotec.util.ViewUtils;
import com.lanvotec.util.bitmap.BitmapCallback;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.activity.PhotoCallback;
import com.elmetia.activity.PhotoCallbackHolder;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatGroup;
import com.elmetia.chat.KTChatGroupManager;
import com.elmetia.chat.KTChatHelper;
import com.elmetia.chat.KTChatMedia;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.KTChatUser;
import com.elmetia.chat.api.ChatApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeatureSwitch;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.DialogViewFactory.DialogParams;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.core.panel.ListPage;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.core.panel.PopupMenuUtil;
import com.elmetia.core.panel.PopupMenuUtil.PopupMenuParams;
import com.elmetia.feed.ReceiveMessageItem;
import com.elmetia.feed.SendMessageItem;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.login.LoginManager;
import com.elmetia.community.FriendModel;
import com.elmetia.community.ValueHolder;
import com.elmetia.user.AvatarLoader;
import com.elmetia.profile.UserProfilePage;
import com.elmetia.res.Res;
import com.elmetia.support.v4.view.PagerAdapter;
import com.elmetia.support.v4.view.ViewPager;
import com.elmetia.tools.CameraHelper;
import com.elmetia.tools.EmojiUtil;
import com.elmetia.tools.FloatingWindow;
import com.elmetia.tools.ImagePicker;
import com.elmetia.tools.Toaster;
import com.elmetia.ui.Dialogs;
import com.elmetia.widget.ChatVolumeView;
import com.elmetia.widget.PageIndicator;
import com.elmetia.widget.TouchListener;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.ActionMenu.MenuActionListener;
import com.elmetia.widget.menu.MenuPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are created with this page as their first argument, and onItemAction receives the actions
 * those rows raise, by numeric code.
 */
public class ChatController extends ListPage implements FeedPage {
	/**
	 * Each avatar callback sets its own flag; whichever callback runs second finds the other flag
	 * already true and is the only one to request messages.
	 */
	private boolean selfAvatarLoaded;
	private boolean targetAvatarLoaded;

	private BaseListItem lastPlayedItem;
	
	public static long pendingSessionId;
	/**
	 * Static so the volume thread started in playTalkAnimation can poll it. It is set true in
	 * bindClickListeners after the network check and false in resetTalkState, which ends that
	 * thread's loop. The flag is shared by every instance of this class.
	 */
	public static boolean isTalking;
	private KTChatTarget chatTarget;
	private KTChatUser selfUser;
	private ListView messageList;
	private ItemAdapter messageAdapter;
	/**
	 * Set only for a group chat opened by game code. Whether it is present decides if the group
	 * key is fetched, if the header shows a close button, and how back presses behave.
	 */
	private String gameCode;
	/**
	 * Group id returned by the key request for gameCode. A non-empty value makes setTalkVisible
	 * and the camera branch use group-mode behaviour.
	 */
	private String groupId;
	/**
	 * Set whenever this page sends, receives or marks messages read; onDestroy posts
	 * kt.chat.session.content.changed with the target only when it is true.
	 */
	private boolean hasUnreadMessages;
	/**
	 * 1 for a one-to-one chat with a KTChatUser target, 2 for a group chat. Other values build no
	 * target, register no observers, and hide both the error layout and the input layout.
	 */
	private int chatType;
	private long lastBackTime;//记录上次按下返回键的事件

	/**
	 * Voice clips shorter than this many milliseconds are too short. A release under it goes
	 * through Handler code 10, and a talk.stopped clip at or below it is not posted.
	 */
	private int minTalkMillis = 1000;
	/**
	 * Set by the kt.activity.pause notification. While it is set, Handler code 9 deletes a
	 * finished clip instead of sending it, then clears the flag.
	 */
	private boolean isPaused = false;

	/**
	 * The arguments map must hold an Integer under chatType, because it is unboxed directly. For
	 * type 1, and for type 2 without a gameCode, it must also hold the KTChatTarget under target.
	 */
	public ChatController(Context context, Intent intent,
			HashMap<String, Object> arguments)

	{
		super(context, intent);

		chatType = (Integer) arguments.get("chatType");
		// For a group opened by gameCode no target exists yet, so createContentView is deferred
		// until the group-info success notification supplies a KTChatGroup.
		switch (chatType) {
		case 1:
			this.chatTarget = (KTChatTarget) arguments.get("target");
			createContentView(context);
			break;
		case 2:
			
			gameCode = (String) arguments.get("gameCode");
			if (gameCode == null) {
				this.chatTarget = (KTChatTarget) arguments.get("target");
				createContentView(context);
			}
			
			break;
		}
	}

	/**
	 * Shows content and requests messages once both avatar loads have finished. A failed load
	 * counts as finished, so the page does not stay loading.
	 */
	private void loadAvatars() {
		// Returns without loading while the target is unknown, as for a game-code group before its
		// info arrives. The group-info success handler calls this method again once chatTarget is
		// set.
		if (chatTarget != null) {
			startLoading();
		} else {
			return;
		}

		// An empty avatar string becomes a null URL instead of a sized URL, and the callbacks
		// treat success and failure alike as finished.
		String selfAvatarUrl = TextUtils.isEmpty(selfUser.avatar()) ? null : ImageViewLoader.sizedUrl(
				selfUser.avatar(), ImageConfig.avatarSize, ImageConfig.avatarSize);
		String chatTargetAvatarUrl = TextUtils.isEmpty(chatTarget
				.avatar()) ? null : ImageViewLoader.sizedUrl(chatTarget.avatar(),
				ImageConfig.avatarSize, ImageConfig.avatarSize);

		AvatarLoader.loadAvatarAsync(getHostContext(),
				selfAvatarUrl, new BitmapCallback() {
					@Override
					public void onLoadFailed() {
						onBitmapLoaded(null);

					}

					@Override
					public void onBitmapLoaded(Bitmap bitmap) {
						selfAvatarLoaded = true;
						if (targetAvatarLoaded) {
							// Messages are requested with false here, while onRefreshed passes
							// true. Loading stops and the content is shown only after both avatars
							// are done.
							KTChat.requestMessages(
									getHostContext(),
									chatTarget, false);
							stopLoading();
							showContent();
						}
					}
				}, false);

		AvatarLoader.loadAvatarAsync(getHostContext(),
				chatTargetAvatarUrl, new BitmapCallback() {
					@Override
					public void onLoadFailed() {
						onBitmapLoaded(null);

					}

					@Override
					public void onBitmapLoaded(Bitmap bitmap) {
						targetAvatarLoaded = true;
						if (selfAvatarLoaded) {
							KTChat.requestMessages(
									getHostContext(),
									chatTarget, false);
							stopLoading();
							showContent();
						}
					}
				}, false);

	}


	/**
	 * Fetches the chat-group key for gameCode, then asks KTChat for the group's info if chat is
	 * logged in. The group-info notifications registered here carry the setup on in
	 * onNotification. Missing login, a failed request, a missing key and an empty group id each
	 * end in showErrorTip.
	 */
	private void loadGroupInfo() {
		if (gameCode == null) {
			return;
		}
		if (!LoginManager.isLoggedIn()) {
			showErrorTip(getHostContext().getResources().getString(Res.ResString.groupChatUnavailable));
			return;
		}
		startLoading();
		addRequestTag(ChatApi.requestGroupKey(gameCode,
				new KTNetRequestListener() {
					@Override
					public void onNetRequestComplete(
							KTNetRequest request, boolean success,
							Object data, Object error) {
						if (success) {
							JSONObject result = (JSONObject) data;
							// The response must hold a chat_group_key object keyed by game code.
							// For example, {"chat_group_key":{"g1":"123"}} with gameCode g1 gives
							// groupId 123.
							final JSONObject key_result = result
									.optJSONObject("chat_group_key");
							if (key_result.has(gameCode)) {
								groupId = key_result.optString(gameCode);
								if (!TextUtils.isEmpty(groupId)) {
									// The observers are added only here, just before the request.
									// The success handler ignores a group whose id differs from
									// groupId. When KTChat is unavailable or its login status is
									// not 1, no request and no tip follow.
									if (KTChat.isAvailable(AppContext.getContext())
											&& KTChat
													.loginStatus(AppContext
															.getContext()) == 1) {
														NotificationCenter.addObserver(
																ChatController.this,
																"kt.chat.groupinfo.request.success");
														NotificationCenter.addObserver(
																ChatController.this,
																"kt.chat.groupinfo.request.failed");
														KTChat.requestGroupInfo(
																getHostContext(),
																groupId, true);

									}
								} else {
									showErrorTip(getHostContext().getResources().getString(Res.ResString.groupChatUnavailable));
								}
							} else {
								showErrorTip(getHostContext().getResources().getString(Res.ResString.groupChatUnavailable));
							}

						} else {
							
							Toaster.show(Res.ResString.requestFailed);
							// A null tip hides the tip text, so after the toast only the error
							// layout shows.
							showErrorTip(null);
						}
					}
				}));
	}

	/**
	 * Used once group info arrives. It clears loading, swaps the error layout for the input
	 * layout, and rebuilds the header through replaceHeader.
	 */
	private void showGroupInputPanel() {
		stopLoading();
		showContent();
		View contentView = getContentView();
		contentView.findViewById(Res.IdRes.errorLayout)
				.setVisibility(View.GONE);
		contentView
				.findViewById(Res.IdRes.inputLayout)
				.setVisibility(View.VISIBLE);
		replaceHeader();
	}

	/**
	 * Called from onViewCreated after initViews, because it attaches listeners to the talk button
	 * and input field that initViews finds.
	 */
	private void bindListeners() {
		// Replaces the TouchListener that initViews set on this button, because a view keeps only
		// one touch listener.
		talkButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int viewWidth = v.getWidth();
				int viewHeight = v.getHeight();
				// 获取相对view的坐标
				int x = (int) event.getX();
				int y = (int) event.getY();
				// The background is captured on every event, so the darkening filter from
				// playTalkAnimation and its removal on release act on the button's current
				// background.
				talkBackground = v.getBackground();
				int action = event.getAction();
				talkColorMatrix = new ColorMatrix();

				switch (action) {
				// A press records the start time, changes the label, and starts recording through
				// bindClickListeners. The volume view starts in state 0.
				case MotionEvent.ACTION_DOWN:
					pressStartTime = System.currentTimeMillis();
					((TextView) v).setText(AppContext.getContext().getResources().getString(Res.ResString.releaseToSend));
					bindClickListeners(v);
					if (volumeView != null) {
						volumeView.setState(0);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (volumeView != null) {
						// The finger counts as outside when it is more than 50 px beyond any edge.
						// For example, on a 200 px wide button x = 260 cancels while x = 240 still
						// sends. resendMessage later reads isTalkToSend.
						if ((x < -50 || x > viewWidth + 50)
								|| (y < -50 || y > viewHeight + 50)) {
							volumeView.setState(1);
							talkButton.setText(AppContext.getContext().getResources().getString(Res.ResString.releaseToCancel));
							isTalkToSend = false;
						} else {
							volumeView.setState(0);
							talkButton.setText(AppContext.getContext().getResources().getString(Res.ResString.releaseToSend));
							isTalkToSend = true;
						}
					}
					break;
				// Release, cancel and outside all finish the recording. Nothing happens unless
				// setTalkVisible found a talk panel, which leaves talkView non-null.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					if (talkBackground != null) {
						talkBackground.setColorFilter(null);
					}
					v.invalidate();
					pressEndTime = System.currentTimeMillis();
					if (talkView != null) {
						// With minTalkMillis at 1000, an 800 ms press posts code 10 carrying the
						// background drawable, which stops recording and shows the too-short
						// state. A 1500 ms press stops recording and posts code 9 with no message,
						// so code 9 falls back to pendingTalkMessage.
						if (pressEndTime - pressStartTime < minTalkMillis) {
							Message msg = new Message();
							msg.what = 10;
							msg.obj = talkBackground;
							getHandler().sendMessage(msg);
						} else {
						
						
						KTChat.stopTalk(getHostContext());
						getHandler().sendEmptyMessage(9);
						}
						
					}
					break;
				}
				// Returning true consumes each event, so the button keeps receiving MOVE and UP
				// for the rest of the gesture.
				return true;
			}
		});

		inputEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (!isInputMode) {
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Typing while the emoji panel is open collapses it back to text mode. Edits made
				// by the emoji grid set isEmojiEditing first, so they keep the panel open.
				if (emojiPanel.getVisibility() == View.VISIBLE && !isEmojiEditing) {
					resetInputBar();
				}

				// An empty field shows the emoji button; any text shows the send button in its
				// place.
				if (inputEditText.getText().toString().length() == 0) {
					sendButton.setVisibility(View.GONE);
					emojiButton.setVisibility(View.VISIBLE);
				} else {
					sendButton.setVisibility(View.VISIBLE);
					emojiButton.setVisibility(View.GONE);
				}

			}
		});

		inputEditText
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							inputEditText.setFocusable(true);
							inputEditText.setFocusableInTouchMode(true);
							inputEditText.requestFocus();
							inputEditText.requestFocusFromTouch();

						}
					}
				});

	}

	/**
	 * Longest recording in ms. It is passed to KTChat.startTalk as an int, and the talk timer
	 * stops counting after maxTalkMillis / 1000 = 60 ticks.
	 */
	long maxTalkMillis = 60000;
	/**
	 * Wall-clock times of the last press and release on the talk button. Their difference decides
	 * between codes 10 and 9, and cancelTalkTimer sets both to zero.
	 */
	private long pressStartTime = 0;
	private long pressEndTime = 0;
	/**
	 * Background of the talk button, captured by the touch listener. It is darkened during
	 * recording and passed as obj in codes 8 and 10.
	 */
	Drawable talkBackground;
	/**
	 * A new matrix is built on every touch event, and playTalkAnimation fills it through
	 * setBrightnessMatrix before using it.
	 */
	ColorMatrix talkColorMatrix;
	/**
	 * True in text mode. resetInputBar sets it, and the emoji, keyboard-switch and more buttons
	 * clear it.
	 */
	private boolean isInputMode = true;
	ImageView emojiButton;
	EditText inputEditText;
	ScrollView emojiPanelScroll;
	LinearLayout emojiPanel;
	LinearLayout menuPanel;
	private ViewPager emojiPager;
	/**
	 * Index of the grid page being shown, which is the pager position minus one because of the
	 * leading blank page. Emoji clicks read their item from emojiAdapters at this index.
	 */
	private int currentEmojiPage = 0;
	private boolean isEmojiEditing = false;
	/**
	 * Pager pages in order: a blank view, one GridView per emoji page, then another blank view.
	 */
	private ArrayList<View> emojiPages;
	/**
	 * One adapter per GridView, in the same order as the grids in emojiPages but without the two
	 * blank views.
	 */
	private ArrayList<EmojiGridAdapter> emojiAdapters;

	private PageIndicator pageIndicator;

	/**
	 * Found by setTalkVisible inside the talk panel and cleared by resetTalkState. Every use
	 * checks it for null, because no talk panel may exist.
	 */
	private ChatVolumeView volumeView;

	/**
	 * Needs emojiPages from initViews. The pager starts at position 1, the first real grid.
	 */
	private void setupEmojiPager() {
		emojiPager.setAdapter(new EmojiPagerAdapter(emojiPages));
		emojiPager.setCurrentItem(1);
		currentEmojiPage = 0;
		emojiPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Selecting a blank edge page bounces back to its neighbour. With three grids,
				// emojiPages holds five views: selecting 0 moves to 1, selecting 4 moves to 3, and
				// the indicator gets position minus one.
				currentEmojiPage = position - 1;
				if (position == emojiPages.size() - 1 || position == 0) {
					if (position == 0) {
						emojiPager.setCurrentItem(position + 1);
					} else {
						emojiPager.setCurrentItem(position - 1);
					}
				}
				pageIndicator.setCurrentPage(currentEmojiPage);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});
	}

	/**
	 * Serves a fixed list of pre-built views. Each page is added to the pager when instantiated
	 * and removed when destroyed, and a page matches its object by identity.
	 */
	class EmojiPagerAdapter extends PagerAdapter {

		private List<View> pages;

		public EmojiPagerAdapter(List<View> pages) {
			this.pages = pages;
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			( (ViewPager) container).addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			(( ViewPager) container).removeView(pages.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

	}


	/**
	 * Adapts one emoji page to icon cells. A page is a list of emoji codes plus the markers
	 * "delete" and "dummy".
	 */
	public class EmojiGridAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private int itemCount = 0;
		private List<String> items;

		public EmojiGridAdapter(Context context, List<String> items) {
			inflater = LayoutInflater.from(context);
			this.items = items;
			// The count is fixed at construction, so later changes to the list are not reflected
			// in it.
			itemCount = items.size();
		}

		@Override
		public int getCount() {
			return itemCount;
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String text = items.get(position);
			ViewHolder viewHolder;
			// Recycled cells carry their ViewHolder in the tag, so the icon lookup runs once per
			// cell.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(Res.LayoutRes.emojiItem,
						null);
				viewHolder.iconView = (ImageView) convertView
						.findViewById(Res.IdRes.emojiIcon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();

			}
			// "delete" shows the delete icon, and "dummy" shows an empty cell that pads the last
			// page; both clear the cell background. Any other entry is an emoji code: its bitmap
			// comes from EmojiUtil and the code is stored in the icon's tag.
			if ("delete".equals(text)) {
				convertView.setBackgroundDrawable(null);
				viewHolder.iconView.setImageResource(Res.DrawableRes.emojiDelete);
			} else if ("dummy".equals(text)) {
				convertView.setBackgroundDrawable(null);
				viewHolder.iconView.setImageDrawable(null);
			} else {
				viewHolder.iconView.setTag(text);
				viewHolder.iconView.setImageBitmap(EmojiUtil.getEmojiBitmap(getHostContext(), text));
			}

			return convertView;
		}

		class ViewHolder {
			public ImageView iconView;
		}

	}

	/**
	 * Shown in place of the emoji button while the input holds text; clicking it sends the text.
	 */
	TextView sendButton;

	/**
	 * Cleared when the finger slides outside the talk button. resendMessage reads it to choose
	 * between sending and deleting the clip, then sets it back to true.
	 */
	private boolean isTalkToSend = true;
	/**
	 * Time of the last play press that passed the double-press check in case 15; it is 0 before
	 * any such press.
	 */
	private long lastPressTime;
	/**
	 * Milliseconds between this play press and lastPressTime. Under 400 ms, with another clip
	 * already queued, the press counts as a double press.
	 */
	private long pressDuration;
	/**
	 * Seconds elapsed in the current recording as counted by the talk timer. It starts at 1 and
	 * cancelTalkTimer resets it.
	 */
	int talkSeconds = 1;
	TextView talkButton;
	ImageView cameraButton;
	ImageView photoButton;
	RelativeLayout bottomBar;
	LinearLayout extraPanel;
	ImageView keyboardSwitchButton;
	ImageView talkSwitchButton;
	ImageView moreButton;
	ImageView moreMenuButton;
	ImageView sendTextButton;

	/**
	 * Builds the one-to-one header. It casts chatTarget to KTChatUser, so it is used only for
	 * chatType 1. A blocked user's name is placed into the blockedUserTitle format string.
	 */
	private void fillBounds(DialogParams dialogParams) {
		if (((KTChatUser) chatTarget).isBlocked) {
			dialogParams.titleText = String
					.format(Toaster.prepareFormat(AppContext.getContext()
							.getString(Res.ResString.blockedUserTitle)),
							chatTarget.displayName());
		} else {
			dialogParams.titleText = chatTarget.displayName();
		}
		dialogParams.showCloseButton = true;
		// The more button hides the keyboard and shows a popup anchored at the page root, shifted
		// by the root's width. The block entry is dropped once the user is blocked.
		dialogParams.addButton(Res.DrawableRes.moreIcon,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						KeyboardUtil.hideKeyboard(getContentView());
						Activity activity = (Activity) AppContext
								.getContext();
						MenuInflater menuInflater = activity
								.getMenuInflater();
						Menu menu = new MenuPopup(activity);
						menuInflater.inflate(
								Res.MenuRes.chatUserMenu,
								menu);
						if (((KTChatUser) chatTarget).isBlocked) {
							menu.removeItem(Res.IdRes.menuBlock);
						}
						PopupMenuParams params = new PopupMenuParams();
						params.anchor = getRootView();
						params.offsetX = params.anchor
								.getWidth();
						params.listener = new MenuActionListener() {

							@Override
							public void onMenuItemClick(
									ActionMenu menu,
									MenuItem item) {
								// Every menu choice first stops playback.
								KTChat.stopPlay(getHostContext());
								int id = item.getItemId();
								// The profile page receives a FriendModel that carries only the
								// target's id as userId.
								if (id == Res.IdRes.menuProfile) {
									Context context = AppContext
											.getContext();
									FriendModel user = new FriendModel();
									user.userId = chatTarget
											.getId();
									
									HashMap<String, Object> arguments = new HashMap<String, Object>();
									arguments.put("model", user);
									openPage(context, new UserProfilePage(
											context,
											null,
											arguments));
								} else if (id == Res.IdRes.menuBlock) {
									confirmBlockUser(chatTarget);
								}
							}

							@Override
							public void onDismiss(
									ActionMenu menu) {

							}

						};
						params.menu = menu;
						showPopupMenu(params);
					}
				});

	}

	/**
	 * Asks for confirmation, and only OK calls KTChat.blockUser. The result arrives as the block
	 * success or block failed notification handled in onNotification.
	 */
	private void confirmBlockUser(final KTChatTarget target) {
		String template = AppContext.getContext()
				.getString(Res.ResString.blockUserMessage);
		String message = String.format(Toaster.prepareFormat(template),
				target.displayName());
		Dialogs.showMessageDialog(
				getHostContext(),
				AppContext.getContext().getString(
						Res.ResString.dialogTitle),
				message,
				Res.ResString.ok,
				Res.ResString.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog, int which) {
						KTChat.blockUser(getHostContext(),
								(KTChatUser) target);
					}
				}, true);
	}

	/**
	 * Header for chatType 2: the target's name once it is known, otherwise the group-chat title.
	 * The close button appears only when there is no gameCode.
	 */
	private void setupDialogTitle(DialogParams dialogParams) {
		if (chatTarget != null) {
			dialogParams.titleText = chatTarget.displayName();
		} else {
			dialogParams.titleText = AppContext.getContext()
					.getString(Res.ResString.groupChatTitle);
		}
		if (gameCode == null) {
			dialogParams.showCloseButton = true;
		}
	}

	/**
	 * Finishes a voice recording. If sending is still allowed, the clip is shown as a sent row,
	 * tagged with the login user's nickname and avatar URL in its extra JSON, sent, and its row
	 * updated by recordId with actions 8 and 202. If the finger was released outside the button,
	 * the clip is stopped and deleted instead.
	 */
	private void resendMessage(KTChatMessage message) {
		if (isTalkToSend) {
			addMessageItem(toMessageItem(message), true);
			JSONObject extra = new JSONObject();
			FriendModel myselfModel = LoginManager
					.getLoginUser();
			try {
				extra.putOpt("sender_nickname",
						myselfModel.nickname);
				extra.putOpt("sender_headurl",
						myselfModel.headUrl);
				String str = extra.toString();
				message.setExtra(str.getBytes());
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			KTChat.sendMessage(getHostContext(), message);

			String recordId = message.recordId;

			if (messageAdapter != null) {
				BaseListItem feedBaseListItem = messageAdapter
						.findItem(recordId);

				if (feedBaseListItem != null) {
					// Action 202 is always given the row's current child view from
					// PageUtils.findChildForItem. The same pairing follows actions 201, 102, 0 and
					// 1 elsewhere in this class.
					feedBaseListItem.handleAction(8,
							0, message);
					feedBaseListItem
							.handleAction(202, 0,
									PageUtils
											.findChildForItem(
													messageList,
													feedBaseListItem));
				}
			}
		} else {
			KTChat.stopTalk(getHostContext());
			KTChat.deleteMessage(getHostContext(), message);
		}

		// Restores the default, so the next recording is sent unless it is cancelled again.
		isTalkToSend = true;
	}

	/**
	 * Hides the input layout and shows the error layout. An empty or null tip hides the tip text,
	 * so only the error layout remains.
	 */
	private void showErrorTip(String errorTip) {
		stopLoading();
		showContent();
		View contentView = getContentView();
		View inputPanle = contentView.findViewById(Res.IdRes.inputLayout);
		inputPanle.setVisibility(View.GONE);
		contentView
				.findViewById(Res.IdRes.errorLayout)
				.setVisibility(View.VISIBLE);
		TextView tipView = (TextView) contentView
				.findViewById(Res.IdRes.errorTip);
		if (TextUtils.isEmpty(errorTip)) {
			tipView.setVisibility(View.GONE);
		} else {
			tipView.setVisibility(View.VISIBLE);
			tipView.setText(errorTip);
		}
	}

	private void setInputLoading(boolean loading) {
	}

	/**
	 * Returns the talk UI to idle. It hides the talk panel, restores the hold-to-talk label, stops
	 * the timer, and clears isTalking, which ends the volume thread. It also drops the talk view,
	 * pending clip, cancel flag and volume view. setTalkVisible runs first because it reassigns
	 * talkView and volumeView, which are then cleared.
	 */
	private void resetTalkState() {
		setTalkVisible(true);
		talkButton.setText(getHostContext().getResources().getString(Res.ResString.holdToTalk));
		cancelTalkTimer();
		isTalking = false;
		talkView = null;
		pendingTalkMessage = null;
		isTalkCancelled = false;
		volumeView = null;

	}

	/**
	 * Cancelling the Timer stops further code 8 and code 2 posts. The seconds count goes back to 1
	 * and both press times to 0.
	 */
	private void cancelTalkTimer() {
		if (talkTimer != null) {
			talkTimer.cancel();
			talkTimer = null;
		}
		if (talkTimerTask != null) {
			talkTimerTask = null;
		}

		talkSeconds = 1;
		pressStartTime = 0;
		pressEndTime = 0;
	}

	/**
	 * Created on each talk.started notification; it first fires after a delay of 0 and then every
	 * 1000 ms.
	 */
	private Timer talkTimer;
	private TimerTask talkTimerTask;
	/**
	 * Set by code 10 when a press was too short. Code 9 then skips sending a clip that arrived as
	 * msg.obj.
	 */
	private boolean isTalkCancelled = false;

	/**
	 * Builds one row for a newly sent or received message. A timestamp shows when the list is
	 * empty or the message is more than 5 * 60 * 1000 = 300000 ms after the last row's message.
	 * For example, with the last message at 1000000, a new one at 1300001 shows it and one at
	 * 1300000 does not. A time of 0 or less shows one only on an empty list.
	 */
	private BaseListItem toMessageItem(KTChatMessage message) {

		boolean showTime = messageAdapter == null
				|| messageAdapter.getCount() == 0;
		if (!showTime && message.time > 0) {
			BaseListItem lastFeedBaseListItem = messageAdapter
					.getItem(messageAdapter.getCount() - 1);
			// The last row's model must be a ValueHolder wrapping a KTChatMessage.
			ValueHolder messageObject = (ValueHolder) lastFeedBaseListItem.getModel();
			KTChatMessage lastMessage = (KTChatMessage) messageObject.getValue();
			if (lastMessage != null) {
				showTime = message.time - lastMessage.time > 5 * 60 * 1000;
			}
		}
		BaseListItem messageItem;
		// Own messages get selfUser as sender and chatTarget as receiver. Received messages are
		// re-pointed only for chatType 1, so group messages keep their own sender.
		if (KTChatHelper.isMessageSendFromMe(message)) {
			message.sender = selfUser;
			message.receiver = chatTarget;
			messageItem = new SendMessageItem(this, message,
					showTime);
		} else {

			switch (chatType) {
			case 1:
				message.sender = chatTarget;
				message.receiver = selfUser;
				break;

			}
			messageItem = new ReceiveMessageItem(this, message,
					showTime);
		}
		return messageItem;
	}

	/**
	 * Converts a loaded batch into rows, in list order. The first row always shows a timestamp,
	 * and each later one shows it when it is over 300000 ms after the previous message. For
	 * example, times 0, 200000 and 600000 give true, false, true. A null list gives an empty
	 * result.
	 */
	private ArrayList<BaseListItem> toMessageItems(ArrayList<KTChatMessage> messages) {
		int size = messages == null ? 0 : messages.size();
		boolean showTime = false;
		ArrayList<BaseListItem> messageItems = new ArrayList<BaseListItem>();
		for (int i = 0; i < size; i++) {

			KTChatMessage message = messages.get(i);
			if (i == 0) {
				showTime = true;
			} else {
				showTime = false;
			}
			if (!showTime) {
				showTime = messages.get(i).time
						- messages.get(i - 1).time > 5 * 60 * 1000 ? true
						: false;
			}

			if (KTChatHelper.isMessageSendFromMe(message)) {
				message.sender = selfUser;
				message.receiver = chatTarget;
				BaseListItem sendMessageItem = new SendMessageItem(this,
						message, showTime);
				messageItems.add(sendMessageItem);
			} else {
				switch (chatType) {
				case 1:
					message.receiver = selfUser;
					message.sender = chatTarget;
					break;
				}
				ReceiveMessageItem chatItem = new ReceiveMessageItem(this,
						message, showTime);
				messageItems.add(chatItem);
			}
		}
		return messageItems;
	}

	/**
	 * Sets a matrix that keeps the colours and alpha and adds the same offset to red, green and
	 * blue: (-0.5 * (1 + level) + 0.5) * 255. For level 0.3888889 the offset is about -49.6, which
	 * darkens the button; level 0 gives no change.
	 */
	private void setBrightnessMatrix(ColorMatrix matrix, float level) {
		float translate = (-.5f * (1 + level) + .5f) * 255f;
		matrix.set(new float[] { 1, 0, 0, 0, translate, 0, 1, 0, 0, translate,
				0, 0, 1, 0, translate, 0, 0, 0, 1, 0 });
	}

	/**
	 * Clip delivered by the talk.stop.time.over notification. Code 9 sends it when no message came
	 * in msg.obj.
	 */
	KTChatMessage pendingTalkMessage;
	/**
	 * The talk panel found by setTalkVisible. The touch listener finishes a recording only while
	 * it is non-null.
	 */
	View talkView;

	/**
	 * Shows a message's media in the image viewer, preferring largeImagePath over path. If the
	 * file is missing, it downloads only when shouldDownload is set. The download success handler
	 * calls back here with false for type 2, so a second miss does not start another download.
	 */
	private void playVoiceMessage(KTChatMessage message,
			boolean shouldDownload) {
		String audioPath = message.media.largeImagePath;
		if ( TextUtils.isEmpty(audioPath)) {
			audioPath = message.media.path;
		}

		if (!TextUtils.isEmpty(audioPath)) {
			File f = new File(audioPath);
			if (f.exists()) {
				PageUtils.showImageViewer(null, audioPath,
						null, this);
			} else if (shouldDownload) {
				startLoading();

				KTChat.downloadMessage(getHostContext(), message);

			}
		}
	}

	/**
	 * Messages whose playback was requested. It is created in createContentView only when a target
	 * exists, and the play stopped and play failed notifications trim it.
	 */
	ArrayList<KTChatMessage> playQueue;

	/**
	 * Plays an audio message, preferring path over largeImagePath. An existing file plays on a new
	 * thread after playDelayMillis (200 ms). Before playing, the message id is recorded in the
	 * read-audio JSON if it is not there and the message is under 7 days old (1000 * 60 * 60 * 24
	 * * 7 = 604800000 ms, which fits in an int). A missing file is downloaded when allowed, and
	 * the download success handler then plays it.
	 */
	private void playAudioMessage(final KTChatMessage message,
			final boolean shouldDownload) {
		String audioPath = message.media.path;
		if ( TextUtils.isEmpty(audioPath)) {
			audioPath = message.media.largeImagePath;
		}
		if (!TextUtils.isEmpty(audioPath)) {
			File f = new File(audioPath);
			if (f.exists()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(playDelayMillis);
						} catch (InterruptedException e) {
							
							e.printStackTrace();
						}
						String id = message.messageId;
						JSONObject readedIds = KTChatHelper.getReadedAudioIDs();

						if (!readedIds.has(id)
								&& System.currentTimeMillis() - message.time < 1000 * 60 * 60 * 24 * 7) {
							try {
								readedIds.put(id, message.time);
							} catch (JSONException e) {

								e.printStackTrace();
							}
						}
						KTChat.playMessage(getHostContext(), message);
					}
				}).start();
			} else if (shouldDownload) {
				startLoading();

				KTChat.downloadMessage(getHostContext(), message);

			}
		}
	}

	/**
	 * Sends the input as a type 3 message with status 3, cutting longer text to its first 500
	 * chars. The extra bytes carry sender_nickname and sender_headurl as JSON in the platform
	 * default charset. The row is added after sending and clearing the field, and the send success
	 * or failed notification later updates it by recordId.
	 */
	private void sendTextMessage() {
		setInputLoading(true);
		String text = inputEditText.getText().toString();
		if (text.length() > 500) {
			text = text.substring(0, 500);
		}

		KTChatMessage message = new KTChatMessage();
		message.text = text;
		message.receiver = chatTarget;
		message.sender = selfUser;
		message.type = 3;
		message.status = 3;
		JSONObject extra = new JSONObject();
		FriendModel myselfModel = LoginManager
				.getLoginUser();
		try {
			extra.putOpt("sender_nickname",
					myselfModel.nickname);
			extra.putOpt("sender_headurl",
					myselfModel.headUrl);
			String str = extra.toString();
			message.setExtra(str.getBytes());
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		KTChat.sendMessage(getHostContext(), message);
		inputEditText.setText("");
		addMessageItem(toMessageItem(message), true);
	}

	/**
	 * Turns a picked image into a file path off the main thread, then posts Handler code 5 so
	 * sendImageMessage runs on the handler. A null image or a null path sends nothing.
	 */
	private void sendPickedImage(final Object image) {
		if (image != null) {
			new Thread() {
				@Override
				public void run() {
					String imagePath = KTChatHelper.preprocessImagePath(
							getHostContext().getContentResolver(), image);
					if (imagePath != null) {
						getHandler().obtainMessage(5, imagePath).sendToTarget();
					}
				}
			}.start();
		}
	}

	/**
	 * Adds a batch of rows at index 0 when toTop is set, otherwise at the end. Whether the list
	 * was showing its last row is checked before the insert, and the scroll to that row also
	 * happens before the insert. When no adapter exists yet, one is created over the batch and the
	 * last row is selected.
	 */
	private void addMessageItems(ArrayList<BaseListItem> items,
			boolean toTop) {
		if (messageList != null) {
			boolean isLastOne = messageList
					.getLastVisiblePosition() == (messageAdapter == null ? 0
					: messageAdapter.getCount() - 1);
			if (isLastOne) {
				messageList.setSelection(messageAdapter.getCount() - 1);
				messageList.smoothScrollToPosition(messageAdapter.getCount() - 1);
			}
			if (messageAdapter == null) {
				messageAdapter = new ItemAdapter(
						getHostContext(), messageList, items);
				messageList.setAdapter(messageAdapter);
				messageAdapter.refresh();
				messageList.setSelection(messageAdapter.getCount() - 1);
			} else {
				if (toTop) {
					messageAdapter.insertItems(items, 0);
				} else {
					messageAdapter.appendItems(items);
				}
				messageAdapter.refresh();
			}
		}
	}

	/**
	 * Appends one row. If scroll is set, or the list was showing its last row before the add, it
	 * selects and smooth-scrolls to the new last row. The first row ever added creates the
	 * adapter.
	 */
	private void addMessageItem(BaseListItem item, boolean scroll) {
		if (messageList != null) {
			boolean select;
			if (scroll) {
				select = true;
			} else {
				// Example: with 10 rows and the last visible position at 9, an incoming message
				// scrolls into view; at position 5 the reading place is kept.
				select = messageList
						.getLastVisiblePosition() == (messageAdapter == null ? 0
						: messageAdapter.getCount() - 1);
			}
			if (messageAdapter == null) {
				ArrayList<BaseListItem> items = new ArrayList<BaseListItem>();
				items.add(item);
				messageAdapter = new ItemAdapter(
						getHostContext(), messageList, items);
				messageList.setAdapter(messageAdapter);
				messageAdapter.refresh();
			} else {
				messageAdapter.addItem(item);
				
				messageAdapter.refresh();
			}
			if (select) {
				messageList.setSelection(messageAdapter.getCount() - 1);
				messageList.smoothScrollToPosition(messageAdapter.getCount() - 1);
			}
		}
	}

	/**
	 * Does not take the row out of the adapter. It finds the row by recordId and sends it action
	 * 201 with the message, then action 202 with its view. A missing message, adapter or row
	 * leaves nothing to do.
	 */
	private void removeMessageItem(KTChatMessage message) {
		if (message == null || messageAdapter == null) {
			return;
		}
		String recordId = message.recordId;
		BaseListItem feedBaseListItem = messageAdapter.findItem(recordId);

		if (feedBaseListItem != null) {
			feedBaseListItem.handleAction(201, 0, message);
			feedBaseListItem
					.handleAction(202, 0,
							PageUtils
									.findChildForItem(messageList,
											feedBaseListItem));
		}
	}

	/**
	 * Milliseconds each playback thread sleeps before calling KTChat.playMessage.
	 */
	private int playDelayMillis = 200;


	/**
	 * Shows the long-press menu for a message row. It is anchored at the row's view, centred,
	 * shifted right by half its width and up by half its height. Only type 3 messages have the
	 * copy entry, which copies their text.
	 */
	private void showMessageMenu(Object data, BaseListItem item) {
		final KTChatMessage message = (KTChatMessage) data;
		Activity activity = (Activity) AppContext.getContext();
		MenuInflater menuInflater = activity.getMenuInflater();
		Menu menu = new MenuPopup(activity);
		menuInflater
				.inflate(Res.MenuRes.messageMenu,
						menu);

		if (message.type != 3) {
			menu.removeItem(Res.IdRes.menuCopy);
		}
		PopupMenuParams params = new PopupMenuParams();
		params.menu = menu;

		final BaseListItem fitem = item;
		View anchor = PageUtils.findChildForItem(messageList, fitem);
		params.anchor = anchor;
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.offsetX = anchor.getWidth() / 2;
		params.offsetY = -anchor.getHeight() / 2;
		params.listener = new MenuActionListener() {

			@Override
			public void onMenuItemClick(ActionMenu menu, MenuItem item) {
				int id = item.getItemId();
				if (id == Res.IdRes.menuCopy) {
					copyToClipboard(message.text);
				} else if (id == Res.IdRes.menuDelete) {
					// Delete stops playback, deletes the stored message and removes the row. For a
					// received message it also drops the message id from the read-audio JSON.
					KTChat.stopPlay(getHostContext());
					KTChat.deleteMessage(getHostContext(), message);

					if (messageList != null) {
						messageAdapter.removeItem(fitem);
						messageAdapter.refresh();
					}

					if (!KTChatHelper
							.isMessageSendFromMe(message)) {
						JSONObject ids = KTChatHelper.getReadedAudioIDs();
						String id1 = message.messageId;
						if (ids.has(id1)) {
							ids.remove(id1);
						}
					}

				}
			}

			@Override
			public void onDismiss(ActionMenu menu) {

			}

		};
		showPopupMenu(params);
	}

	protected void copyToClipboard(String text) {
		// Copies only non-empty text, through the older android.text.ClipboardManager interface.
		if (text.length() > 0) {
			ClipboardManager clipboard =

			(ClipboardManager) AppContext.getContext()
					.getSystemService(
							Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		}
	}

	/**
	 * Must run before setupEmojiPager and bindListeners, because it fills emojiPages,
	 * emojiAdapters and every view field they use.
	 */
	private void initViews(View contentView) {
		messageList = (ListView) contentView
				.findViewById(Res.IdRes.messageList);
		sendButton = (TextView) contentView
				.findViewById(Res.IdRes.sendButton);
		sendButton.setOnTouchListener(new TouchListener());
		emojiButton = (ImageView) contentView
				.findViewById(Res.IdRes.emojiButton);
		inputEditText = (EditText) contentView
				.findViewById(Res.IdRes.inputEditText);
		emojiPanelScroll = (ScrollView) contentView
				.findViewById(Res.IdRes.inputScroll);
		bottomBar = (RelativeLayout) contentView
				.findViewById(Res.IdRes.bottomBar);
		emojiPanel = (LinearLayout) contentView
				.findViewById(Res.IdRes.emojiPanel);
		menuPanel = (LinearLayout) contentView
				.findViewById(Res.IdRes.menuPanel);
		emojiPager = (ViewPager) contentView
				.findViewById(Res.IdRes.emojiPager);
		pageIndicator = (PageIndicator) contentView
				.findViewById(Res.IdRes.pageIndicator);
		pageIndicator
				.setActiveDrawable(Res.DrawableRes.pageIndicatorSelected);
		pageIndicator
				.setDotDrawable(Res.DrawableRes.pageIndicatorNormal);
		// The pager list starts with a transparent blank page and gets a second one after the
		// grids, so the real pages sit at positions 1 to size - 2.
		emojiPages = new ArrayList<View>();
		View headerDummyItem = new View(getHostContext());
		headerDummyItem.setBackgroundColor(Color.TRANSPARENT);
		emojiPages.add(headerDummyItem);

		// Each page takes 15 emoji codes, pads any shortfall with "dummy" and ends with "delete",
		// so its 16 cells fill two rows of the 8-column grid. With 40 codes, pages start at 0, 15
		// and 30, and the third page gets 10 codes and 5 dummies.
		int maxPageSize = 15;
		List<List<String>> pages = new ArrayList<List<String>>();

		int size = EmojiUtil.emojiCodes.size();
		for (int i = 0; i < size; i += maxPageSize) {
			List<String> page = new ArrayList<String>();
			for (int j = 0; j < maxPageSize; j++) {
				int emojiIdx = i + j;
				if (emojiIdx < size) {
					page.add(EmojiUtil.emojiCodes.get(emojiIdx));
				} else {
					page.add("dummy");
				}
			}
			page.add("delete");
			pages.add(page);
		}

		emojiAdapters = new ArrayList<EmojiGridAdapter>();

		for (int i = 0; i < pages.size(); i++) {
			GridView gridview = new GridView(getHostContext());
			EmojiGridAdapter adapter = new EmojiGridAdapter(
					getHostContext(), pages.get(i));
			gridview.setAdapter(adapter);
			emojiAdapters.add(adapter);
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View itemView,
						int position, long itemId) {
					KeyboardUtil.hideKeyboard(inputEditText);
					// The item is read from the adapter at currentEmojiPage and the tapped
					// position, and the edit happens at the selection start.
					String data = (String) emojiAdapters.get(
							currentEmojiPage).getItem(position);
					int cursor = inputEditText.getSelectionStart();
					// isEmojiEditing brackets the edit so afterTextChanged does not collapse the
					// panel.
					isEmojiEditing = true;
					if ("delete".equals(data)) {
						String content = inputEditText.getText()
								.toString();
						// At cursor 0, delete does nothing. Otherwise one char is removed when the
						// char before the cursor matches the emoji pattern, or when the two chars
						// before it do not. Two chars are removed when only the two-char sequence
						// matches, so an emoji stored as two chars goes in one tap.
						if (cursor > 0) {
							String li = content.substring(cursor - 1, cursor);
							String lei = null;
							if (cursor >= 2) {
								lei = content.substring(cursor - 2, cursor);
							}
							Editable editable = inputEditText
									.getEditableText();
							ImageSpan[] spans = editable.getSpans(0,
									editable.length(), ImageSpan.class);

							// an emoji may take two chars before the cursor
							String regexEmoji = "[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]|\u2b55\ufe0f";
							Pattern patternEmoji = Pattern.compile(
									regexEmoji,
									Pattern.UNICODE_CASE
											| Pattern.CASE_INSENSITIVE);
							if (!patternEmoji.matcher(li).find()) {
								if (lei != null
										&& patternEmoji.matcher(lei)
												.find()) {
									inputEditText.getText().delete(
											cursor - 2, cursor);
								} else {
									inputEditText.getText().delete(
											cursor - 1, cursor);
								}
							} else {
								inputEditText.getText().delete(cursor - 1,
										cursor);
							}

						}
					} else if (!"dummy".equals(data)
							&& !TextUtils.isEmpty(data)) {
						// The code is turned into an emoji CharSequence by EmojiUtil and inserted
						// at the cursor. "dummy" cells and empty entries insert nothing.
						CharSequence charSequence = EmojiUtil
								.toEmojiText(getHostContext(),
										data);
						inputEditText.getText().insert(cursor, charSequence);
					}
					isEmojiEditing = false;

				}
			});
			gridview.setNumColumns(8);

			gridview.setBackgroundColor(Color.TRANSPARENT);
			gridview.setVerticalSpacing(ViewUtils
					.dpToPx(getHostContext(), 15f));
			gridview.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			gridview.setCacheColorHint(0);
			gridview.setPadding(3, 0, 3, 0);
			gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
			gridview.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			gridview.setGravity(Gravity.CENTER);
			emojiPages.add(gridview);
		}
		View footerDummyItem = new View(getHostContext());
		footerDummyItem.setBackgroundColor(Color.TRANSPARENT);
		emojiPages.add(footerDummyItem);
		// The indicator counts only the grids, which is the pager size minus the two blank pages.
		pageIndicator.setCount(emojiPages.size() - 2);
		pageIndicator
				.setDotSpacing(getHostContext().getResources()
						.getDimensionPixelSize(
								Res.DimenRes.pageIndicatorSpacing));

		keyboardSwitchButton = (ImageView) contentView
				.findViewById(Res.IdRes.keyboardSwitchButton);

		extraPanel = (LinearLayout) contentView
				.findViewById(Res.IdRes.extraPanel);
		talkButton = (TextView) contentView
				.findViewById(Res.IdRes.talkButton);
		moreButton = (ImageView) contentView
				.findViewById(Res.IdRes.moreButton);
		photoButton = (ImageView) contentView
				.findViewById(Res.IdRes.photoButton);
		cameraButton = (ImageView) contentView
				.findViewById(Res.IdRes.cameraButton);
		talkSwitchButton = (ImageView) contentView
				.findViewById(Res.IdRes.talkSwitchButton);
		moreMenuButton = (ImageView) contentView
				.findViewById(Res.IdRes.moreMenuButton);
		sendTextButton = (ImageView) contentView
				.findViewById(Res.IdRes.sendTextButton);

		// bindListeners later sets its own touch listener on this button, replacing this one.
		talkButton.setOnTouchListener(new TouchListener());
		if (!FeatureSwitch
				.isEnabled(2048L)) {
			cameraButton.setVisibility(View.GONE);
		}
		if (!FeatureSwitch
				.isEnabled(4096L)) {
			photoButton.setVisibility(View.GONE);
		}

		// 3:2 screens get an extra bottom margin for the group input panel in portrait
		Display display = ((Activity) getHostContext())
				.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// The width/height ratio is compared in float, so only exact 3:2 sizes such as 1920 by
		// 1280 match, in either orientation. The margin also needs groupId to be set by the time
		// initViews runs.
		if ((float) width / height == 1.5 || (float) height / width == 1.5) {
			if (!TextUtils.isEmpty(groupId)) {
				RelativeLayout adapterView = (RelativeLayout) contentView
						.findViewById(Res.IdRes.inputLayout);
				int orientation = ((Activity) AppContext.getContext())
						.getResources().getConfiguration().orientation;
				LayoutParams layoutParmams = (LayoutParams) adapterView
						.getLayoutParams();
				switch (orientation) {
				case Configuration.ORIENTATION_PORTRAIT:
					layoutParmams.bottomMargin = ((Activity) getHostContext())
							.getResources().getDimensionPixelSize(
									Res.DimenRes.inputBottomMargin);
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					break;
				}
			}
		}
		// Initial panel state: type 1, and type 2 without gameCode, show the input. Type 2 with
		// gameCode shows the error layout until the group info arrives. Any other type shows
		// neither.
		switch (chatType) {
		case 1:
			contentView.findViewById(Res.IdRes.errorLayout).setVisibility(
					View.GONE);
			contentView
					.findViewById(Res.IdRes.inputLayout)
					.setVisibility(View.VISIBLE);
			break;
		case 2:
			// input panel is not visible when create page
			if (gameCode != null) {
				contentView
						.findViewById(Res.IdRes.errorLayout)
						.setVisibility(View.VISIBLE);
				contentView
						.findViewById(Res.IdRes.inputLayout)
						.setVisibility(View.GONE);
			} else {
				contentView
						.findViewById(Res.IdRes.errorLayout)
						.setVisibility(View.GONE);
				contentView
						.findViewById(Res.IdRes.inputLayout)
						.setVisibility(View.VISIBLE);
			}
			break;
		default:
			contentView.findViewById(Res.IdRes.errorLayout).setVisibility(
					View.GONE);
			contentView.findViewById(Res.IdRes.inputLayout).setVisibility(
					View.GONE);
			break;
		}

	}

	/**
	 * Prepares the session for a known target. It records the target's id with KTChatHelper,
	 * creates playQueue, marks unread messages read, and fetches the current chat user with the
	 * login profile copied in. It then subscribes to chat and activity notifications. It does
	 * nothing while chatTarget is null, so group chats call it again once the group is known.
	 */
	private void createContentView(Context context) {
		if (chatTarget != null) {
			KTChatHelper.setTargetId(chatTarget.getId());
			playQueue = new ArrayList<KTChatMessage>();

			if (KTChat.unreadMessageCount(context,
					chatTarget) > 0) {
				KTChat.markMessagesAsRead(getHostContext(), chatTarget);
				hasUnreadMessages = true;
			}

			selfUser = KTChat.currentLoginUser(getHostContext());
			KTChatHelper.copyProfileToChatUser(
					LoginManager.getLoginUser(),
					selfUser);

			NotificationCenter.addObserver(this,
					"kt.chat.message.receive_success");
			NotificationCenter.addObserver(this,
					"kt.chat.message.receive_failed");
			NotificationCenter.addObserver(this,
					"kt.chat.message.send.success");
			NotificationCenter.addObserver(this,
					"kt.chat.message.send.failed");
			NotificationCenter.addObserver(this,
					"kt.chat.messages.get.success");
			NotificationCenter.addObserver(this,
					"kt.chat.messages.get.failed");
			NotificationCenter.addObserver(this,
					"kt.chat.messages.download.success");
			NotificationCenter.addObserver(this,
					"kt.chat.messages.download.failed");
			NotificationCenter.addObserver(this,
					"kt.chat.user.block.success");
			NotificationCenter.addObserver(this,
					"kt.chat.user.block.failed");
			NotificationCenter.addObserver(this,
					"kt.chat.userinfo.get.success");
			NotificationCenter.addObserver(this,
					"kt.chat.userinfo.get.failed");
			NotificationCenter.addObserver(this,
					"kt.chat.messages.load.success");
			NotificationCenter.addObserver(this,
					"kt.chat.messages.load.failed");
			NotificationCenter.addObserver(this,
					"kt.chat.user.logout.success");
			NotificationCenter.addObserver(this,
					"kt.chat.talk.started");
			NotificationCenter.addObserver(this,
					"kt.chat.talk.stopped");
			NotificationCenter.addObserver(this,
					"kt.chat.talk.start.failed");
			NotificationCenter.addObserver(this,
					"kt.chat.talk.stop.failed");
			NotificationCenter.addObserver(this,
					"kt.chat.message.play.failed");
			NotificationCenter.addObserver(this,
					"kt.chat.message.play.started");
			NotificationCenter.addObserver(this,
					"kt.chat.message.play.stopped");
			NotificationCenter.addObserver(this,
					"kt.chat.message.play.updated");
			NotificationCenter.addObserver(this,
					"kt.chat.message.play.stop.failed");
			NotificationCenter.addObserver(this,
					"kt.chat.message.markasread.success");
			NotificationCenter.addObserver(this,
					"kt.chat.talk.stop.time.over");

			// These two notifications maintain isPaused, and the pause notification also stops
			// playback.
			NotificationCenter.addObserver(this, "kt.activity.pause");
			NotificationCenter.addObserver(this, "kt.activity.resume");
		}

	}

	/**
	 * Builds the header through DialogViewFactory. chatType 1 gets the name, block state and more
	 * menu; type 2 gets the group header; other types get empty params. replaceHeader rebuilds it
	 * when the block state or group info changes.
	 */
	@Override
	protected View createHeaderView(Context context) {
          DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
		switch (chatType) {
		case 1:
			fillBounds(params);
			break;
		case 2:
			setupDialogTitle(params);
			break;
		}
		return DialogViewFactory.buildDialogView(context, this, params);
	}

	@Override
	protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		// The order matters: views first, then the pager and listeners that use them.
		initViews(contentView);
		setupEmojiPager();
		bindListeners();
		// Type 1 asks for the user's info, whose result updates the block state. Type 2 with
		// gameCode starts the group-key request. loadAvatars returns at once while there is no
		// target.
		switch (chatType) {
		case 1:
			KTChat.requestUserInfo(getHostContext(),
					(KTChatUser) chatTarget);
			break;
		case 2:
			if (gameCode != null) {
				loadGroupInfo();
			}
			break;
		}

		loadAvatars();
	}

	/**
	 * Starts a recording on press. Without network it shows a toast and resets the talk state, so
	 * isTalking stays false. Otherwise it stops any playback, shows the talk panel, and starts the
	 * darkening and recording in playTalkAnimation.
	 */
	@SuppressLint("NewApi")
	public void bindClickListeners(View talkView) {
		if (!SysUtils.isNetworkAvailable(AppContext.getContext())) {
			Toaster.show(Res.ResString.networkUnavailable);
			resetTalkState();
			return;
		} else {
			isTalking = true;
		}

		KTChat.stopPlay(getHostContext());
		setTalkVisible(false);
		playTalkAnimation(talkView);
	}

	
	/**
	 * Single handler for every notification this page registers. It branches on the name, and each
	 * branch casts notification.obj to the type that notification carries.
	 */
	@Override
	public void onNotification(Notification notification) {
		if (notification.matchesName("kt.chat.message.receive_success")) {
			this.hasUnreadMessages = true;
			KTChatMessage message = (KTChatMessage) notification.obj;

			KTChatTarget receiver = message.receiver;
			// For a one-to-one receiver, only messages whose sender id equals the target's id are
			// shown. For a group receiver, only messages addressed to this group are shown. Shown
			// messages are marked read right away.
			if (receiver instanceof KTChatUser) {
				if (message.sender.getId().equals(chatTarget.getId())) {
					message.sender = chatTarget;
					message.receiver = selfUser;
					addMessageItem(toMessageItem((KTChatMessage) notification.obj),
							false);

					KTChat.markMessageAsRead(getHostContext(), message);
					this.hasUnreadMessages = true;
				}
			} else if (receiver instanceof KTChatGroup) {
				if (receiver.getId().equals(chatTarget.getId())) {
					addMessageItem(toMessageItem((KTChatMessage) notification.obj),
							false);

					KTChat.markMessageAsRead(getHostContext(), message);
					this.hasUnreadMessages = true;
				}

			}

		} else if (notification.matchesName("kt.chat.message.send.success")) {
			KTLog.d("KTChatController", "KTChatController.sendMessageSuccess");
			this.hasUnreadMessages = true;
			KTChatMessage message = (KTChatMessage) notification.obj;
			String recordId = message.recordId;
			if (messageAdapter != null) {
				BaseListItem feedBaseListItem = messageAdapter
						.findItem(recordId);
				if (feedBaseListItem != null) {
					// Action 0 updates the row with the sent message. The previous row is compared
					// only when the index is above 1, and a gap over 300000 ms sends action 4 with
					// arg1. Action 202 then redraws the row's view.
					feedBaseListItem.handleAction(0,
							0, notification.obj);
					int index = messageAdapter.indexOf(message.recordId);
					if (index > 1) {
						BaseListItem lastFeedBaseListItem = messageAdapter
								.getItem(index - 1);
						ValueHolder messageObject = (ValueHolder) lastFeedBaseListItem.getModel();
						KTChatMessage lastMessage = (KTChatMessage) messageObject.getValue();
						if (lastMessage != null) {
							boolean showTime = message.time - lastMessage.time > 5 * 60 * 1000;
							if (showTime) {
								feedBaseListItem.handleAction(4,
										notification.arg1, notification.obj);
							}

						}
					}
					KTLog.d("KTChatController", "KTChatController.refreshItem");
					feedBaseListItem
							.handleAction(202, 0,
									PageUtils
											.findChildForItem(
													messageList,
													feedBaseListItem));
				}
			}
		} else if (notification.matchesName("kt.chat.message.send.failed")) {
			this.hasUnreadMessages = true;
			KTChatMessage message = (KTChatMessage) notification.obj;
			String recordId = message.recordId;
			BaseListItem feedBaseListItem = messageAdapter
					.findItem(recordId);
			if (feedBaseListItem != null) {
				feedBaseListItem.handleAction(1,
						notification.arg1, notification.obj);
				feedBaseListItem
						.handleAction(202, notification.arg1,
								PageUtils
										.findChildForItem(
												messageList,
												feedBaseListItem));
			}

		} else if (notification
				.matchesName("kt.chat.messages.load.success")) {
			// Both load success and load failure end the pull-to-refresh animation.
			getRefreshView().finishRefresh();
			@SuppressWarnings("unchecked")
			ArrayList<KTChatMessage> messages = (ArrayList<KTChatMessage>) notification.obj;
			if (messages != null && !messages.isEmpty()) {
				for (final KTChatMessage message : messages) {
					// Own messages get the login profile copied into their sender, which is cast
					// to KTChatUser. Received messages in a one-to-one chat get chatTarget as
					// sender, and any with status 1 are marked read.
					if (KTChatHelper
							.isMessageSendFromMe(message)) {
						KTChatHelper.copyProfileToChatUser(
								LoginManager.getLoginUser(),
								(KTChatUser) message.sender);
					} else {
						switch (chatType) {
						case 1:
							message.sender = chatTarget;
							break;
						}
						if (message.status == 1) {
							KTChat
									.markMessageAsRead(
											getHostContext(),
											message);
							this.hasUnreadMessages = true;
						}

					}

				}
				// The loaded list is trimmed from its end by one entry per row already shown, and
				// the rest is inserted at the top. For example, 30 loaded with 10 shown keeps the
				// first 20.
				if (messageAdapter != null && messageAdapter.getCount() > 0) {
					for (int i = messageAdapter.getCount(); i > 0; i--) {
						messages.remove(messages.size() - 1);
					}
					setInputLoading(false);
				}
				addMessageItems(toMessageItems(messages), true);
			}

		} else if (notification
				.matchesName("kt.chat.messages.load.failed")) {
			getRefreshView().finishRefresh();
		} else if (notification
				.matchesName("kt.chat.messages.get.success")) {
			// requestMessages with false follows a successful get, and its load.success fills the
			// list.
			KTChat.requestMessages(getHostContext(),
					chatTarget, false);
		} else if (notification
				.matchesName("kt.chat.messages.download.success")) {
			stopLoading();
			KTChatMessage message = (KTChatMessage) notification.obj;
			// A type 2 download goes to the image viewer without another download. Other types are
			// recorded in the read-audio JSON when new and under 7 days old, then played.
			if (message.type == 2) {
				playVoiceMessage(message, false);
			} else {
				String id = message.messageId;
				JSONObject readedIds = KTChatHelper.getReadedAudioIDs();
				if (!readedIds.has(id)
						&& System.currentTimeMillis() - message.time < 1000 * 60 * 60 * 24 * 7) {
					try {
						readedIds.put(id, message.time);
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}

				KTChat.playMessage(getHostContext(), message);
			}
		} else if (notification
				.matchesName("kt.chat.messages.download.failed")) {
			stopLoading();
		} else if (notification
				.matchesName("kt.chat.user.block.success")) {
			// Marks the target blocked and rebuilds the header, so the title uses the blocked
			// format and the block menu entry goes away.
			stopLoading();
			((KTChatUser) chatTarget).isBlocked = true;
			replaceHeader();
		} else if (notification
				.matchesName("kt.chat.user.block.failed")) {
			stopLoading();
			Toaster.show(Res.ResString.blockUserFailed);
		}
		else if (notification
				.matchesName("kt.chat.userinfo.get.success")) {
			stopLoading();
			KTChatUser user = (KTChatUser) notification.obj;
			// The block state is taken only from info about this chat's own user.
			if (user.userId
					.equals(((KTChatUser) chatTarget).userId)) {
				((KTChatUser) chatTarget).isBlocked = user.isBlocked;
				replaceHeader();
			}
		} else if (notification
				.matchesName("kt.chat.userinfo.get.failed")) {
			stopLoading();

		} else if (notification
				.matchesName("kt.chat.user.logout.success")) {
			resetTalkState();
			openPage(getHostContext(), new LogoutPage(getHostContext()));

		} else if (notification
				.matchesName("kt.chat.talk.stopped")) {
			// A clip is posted as code 9 only when its duration is strictly between minTalkMillis
			// and maxTalkMillis. A clip of exactly 1000 ms or exactly 60000 ms is not posted.
			KTChatMessage message = (KTChatMessage) notification.obj;
			long duringMills = message.media.duration;
			if (duringMills < maxTalkMillis && duringMills > minTalkMillis ) {
				Message msg = new Message();
				msg.what = 9;
				msg.obj = notification.obj;
				getHandler().sendMessage(msg);
			}
		} else if (notification
				.matchesName("kt.chat.talk.started")) {
			// Starts the second counter. Each tick posts code 8 with the current count and the
			// button background. After 60 ticks, once talkSeconds passes 60, it posts code 2
			// instead, and it keeps running until cancelTalkTimer.
			talkTimer = new Timer();
			talkTimerTask = new TimerTask() {
				@Override
				public void run() {
					Message message = new Message();
					if (talkSeconds > maxTalkMillis / 1000) {
						message.what = 2;
					} else {
						message.what = 8;
						message.arg1 = talkSeconds;
						message.obj = talkBackground;
					}

					getHandler().sendMessage(message);
					talkSeconds++;
				}
			};
			talkTimer.schedule(talkTimerTask, 0, 1000);

		} else if (notification
				.matchesName("kt.chat.talk.start.failed")) {
			// A start failure shows a toast, stops the recorder and resets the talk UI.
			Toaster.show(getHostContext().getResources().getString(Res.ResString.talkStartFailed));
			KTChat.stopTalk(getHostContext());
			resetTalkState();
		} else if (notification
				.matchesName("kt.chat.message.play.failed")) {

			// A failed play updates the row through removeMessageItem and takes the message out of
			// playQueue. Any exception empties the queue instead.
			try {
				removeMessageItem((KTChatMessage) notification.obj);
				playQueue.remove((KTChatMessage) notification.obj);

			} catch (Exception e) {

				playQueue.clear();
				e.printStackTrace();
			}
		} else if (notification
				.matchesName("kt.chat.message.play.started")) {

		} else if (notification
				.matchesName("kt.chat.message.play.stopped")) {
			// When playback stops, every queued message but the newest has its row updated, and
			// only the newest stays queued. For example, [a, b, c] becomes [c] after rows a and b
			// are updated. With one message queued, it is removed and its row updated.
			if (playQueue.size() > 1) {
				for (int i = 0; i < playQueue.size(); i++) {
					if (playQueue.size() - 1 != i) {
						removeMessageItem(playQueue.get(i));
					}
				}

				KTChatMessage message = playQueue.get(playQueue.size() - 1);
				playQueue.clear();
				playQueue.add(message);
			} else if (playQueue.size() == 1) {
				KTChatMessage removeMessage = playQueue.remove(0);
				removeMessageItem(removeMessage);
			}

		} else if (notification
				.matchesName("kt.chat.message.play.updated")) {
		} else if (notification
				.matchesName("kt.chat.message.play.stop.failed")) {
		} else if (notification
				.matchesName("kt.chat.talk.stop.failed")) {
			// A failed stop discards the clip: the recorder is stopped and the message deleted.
			KTChatMessage message = (KTChatMessage) notification.obj;
			KTChat.stopTalk(getHostContext());
			KTChat.deleteMessage(getHostContext(), message);
		} else if (notification
				.matchesName("kt.chat.message.markasread.success")) {
			if (messageAdapter != null) {
				KTChatMessage message = (KTChatMessage) notification.obj;
				// Only type 1 messages are updated on mark-as-read: status becomes 2, and the row
				// gets action 102 and then action 202.
				if (message != null && message.type == 1) {
					message.status = 2;
					String recordId = message.recordId;
					BaseListItem feedBaseListItem = messageAdapter
							.findItem(recordId);
					if (feedBaseListItem != null) {
						feedBaseListItem
								.handleAction(102,
										0, (KTChatMessage) notification.obj);
						feedBaseListItem
								.handleAction(202,
										0,
										PageUtils
												.findChildForItem(
														messageList,
														feedBaseListItem));
					}
				}
			}
		} else if (notification
				.matchesName("kt.chat.talk.stop.time.over")) {
			// Holds the clip cut at the time limit, so the next code 9 without a message sends it.
			pendingTalkMessage = (KTChatMessage) notification.obj;
		} else if (notification.matchesName("kt.activity.pause")) {
			isPaused = true;
			KTChat.stopPlay(getHostContext());
		} else if (notification.matchesName("kt.activity.resume")) {
			isPaused = false;
		} else if (notification.matchesName("kt.chat.groupinfo.request.success")) {
			// Only the group matching groupId is accepted. It becomes the target, followed in
			// order by the usual session setup, avatar loading and the input panel.
			KTChatGroup group = (KTChatGroup) notification.obj;
			if (groupId != null && TextUtils.equals(group.getId(), groupId)) {
				chatTarget = group;
				// Registered only after the group is known; a later notification of this name
				// shows the unavailable tip.
				NotificationCenter.addObserver(this, "kt.indle.guild.user.logout");
				createContentView(getHostContext());
				loadAvatars();
				showGroupInputPanel();
			}
		} else if (notification
				.matchesName("kt.chat.groupinfo.request.failed")) {
			KTChatGroup group = (KTChatGroup) notification.obj;
			if (groupId != null && TextUtils.equals(group.getId(), groupId)) {
				showErrorTip(getHostContext().getResources().getString(Res.ResString.groupChatUnavailable));
			}
		} else if (notification.matchesName("kt.indle.guild.user.logout")) {
			showErrorTip(getHostContext().getResources().getString(Res.ResString.groupChatUnavailable));
		}
	}

    /**
     * Handles row actions by code. In each branch that uses data, it carries the row's
     * KTChatMessage.
     */
    @Override
    public  void onItemAction(BaseListItem item, int action, Object data) {
            final BaseListItem listItem = item;
            switch (action) {
            case 3:
            case 101:
                    showMessageMenu(data, item);
                    break;
            // The send-failed icon was tapped, so a menu opens anchored at that icon. Delete
            // removes the stored message and the row. Resend removes the row by recordId and sends
            // the same object again as a new row. Both choices refresh the adapter.
            case 7:
                    final KTChatMessage message = (KTChatMessage) data;
                    PopupMenuUtil.PopupMenuParams params = new  PopupMenuUtil.PopupMenuParams();
                    params.menuRes = Res.MenuRes.failedMessageMenu;
                    ImageView anchor = (ImageView) PageUtils.findChildForItem(
                                    messageList, listItem).findViewById(Res.IdRes.sendFailedIcon);
                    params.anchor = anchor;
                    params.gravity = Gravity.RIGHT | Gravity.TOP;
                    params.listener = new MenuActionListener() {

                            @Override
                            public void onDismiss(ActionMenu menu) {

                            }

                            @Override
                            public void onMenuItemClick(ActionMenu menu, MenuItem menuItem) {
                                    int id = menuItem.getItemId();
                                    if (id == Res.IdRes.menuDeleteFailed) {
                                            KTChat.stopPlay(getHostContext());
                                            KTChat.deleteMessage(getHostContext(), message);
                                            messageAdapter.removeItem(listItem);
                                            hasUnreadMessages = true;
                                    } else if (id == Res.IdRes.menuResend) {
                                            if (message.type != 1) {
                                                    KTChat.deleteMessage(getHostContext(), message);
                                            }

                                            messageAdapter.removeItemById(message.recordId);
                                            // For types other than 1, the stored copy is deleted
                                            // and messageId and recordId are cleared, so the
                                            // resent message starts without them.
                                            if (message.type != 1) {

                                                    message.messageId = null;
                                                    message.recordId = null;
                                            }
                                            addMessageItem(toMessageItem(message), true);
                                            KTChat.sendMessage(getHostContext(), message);
                                    }
                                    if (messageList != null) {
                                            messageAdapter.refresh();
                                    }
                            }
                    };
                    showPopupMenu(params);
                    break;
            case 103:
                    KTChatMessage message_item_action_103 = (KTChatMessage) data;
                    String senderId = message_item_action_103.sender.getId();
                    // A sender's profile opens only in one-to-one chats and only when the sender
                    // id is non-empty.
                    if (groupId == null && !TextUtils.isEmpty(senderId)) {
                            HashMap<String, Object> arguments = new HashMap<String, Object>();
                            FriendModel user = new FriendModel();
                            user.userId = senderId;
                            arguments.put("model", user);
                            openPage(new UserProfilePage(getHostContext(), null,
                                            arguments));

                    }
                    break;
            case 2:
            case 100:
                    playVoiceMessage((KTChatMessage) data, true);
                    break;
            // Play request: the message is queued first. When another message is already queued,
            // current playback stops, and a press within 400 ms of the last accepted one only
            // updates the row state and returns.
            case 15:
                    KTChatMessage startMessage = (KTChatMessage) data;
                    pressDuration = System.currentTimeMillis() - lastPressTime;

                    playQueue.add(startMessage);
                    if (playQueue.size() > 1) {
                            KTChat.stopPlay(getHostContext());
                            if (pressDuration < 400) {
                                    removeMessageItem(startMessage);
                                    break;
                            }
                    }

                    lastPressTime = System.currentTimeMillis();
                    // The newest queued message plays. Own messages play after the 200 ms delay;
                    // received ones play according to their media download status.
                    final KTChatMessage message1 = playQueue.get(playQueue.size() - 1);
                    String senderId1 = message1.sender.getId();
                    if (LoginManager.getLoginUser().getId()
                                    .equals(senderId1)) {
                            new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                            try {
                                                    Thread.sleep(playDelayMillis);
                                            } catch (InterruptedException e) {
                                                    
                                                    e.printStackTrace();
                                            }
                                            KTChat.playMessage(getHostContext(), message1);
                                    }
                            }).start();
                    } else {
                            int downloadStatus = message1.media.status;

                            // Not yet downloaded: playAudioMessage may download it first, and a
                            // status 1 message is marked read now. Already downloaded: it plays on
                            // a thread after the delay, with its id recorded as read when new and
                            // under 7 days old. Other statuses do nothing here.
                            if (downloadStatus == KTChatMedia.STATUS_DOWNLOAD_DEFAULT) {
                                    playAudioMessage(message1, true);
                                    if (message1.status == 1) {
                                            KTChat.markMessageAsRead(AppContext.getContext(),
                                                            message1);
                                            hasUnreadMessages = true;
                                    }
                            } else if (downloadStatus == KTChatMedia.STATUS_DOWNLOADED) {
                                    new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                    try {
                                                            Thread.sleep(playDelayMillis);

                                                            JSONObject readedIds = KTChatHelper
                                                                            .getReadedAudioIDs();
                                                            String id = message1.messageId;
                                                            if (!readedIds.has(id)
                                                                            && System.currentTimeMillis()
                                                                                            - message1.time < 1000 * 60 * 60 * 24 * 7) {
                                                                    readedIds.put(id, message1.time);
                                                            }
                                                    } catch (Exception e) {
                                                            
                                                            e.printStackTrace();
                                                    }
                                                    KTChat.playMessage(getHostContext(), message1);
                                            }
                                    }).start();
                            }
                    }
                    break;
            case 16:

                    // lastPressTime starts at 0 and is set from System.currentTimeMillis in case
                    // 15. Once any play press has reached that point, this stops playback and
                    // empties the queue.
                    if (lastPressTime > 400) {
                            KTChat.stopPlay(getHostContext());
                            lastPlayedItem = null;
                            playQueue.clear();
                    }
                    break;
            }
    }
	
	/**
	 * Each id listed here has a matching branch in onClick.
	 */
	@Override
	protected int[] getClickableIds() {
		return new int[] { Res.IdRes.emojiButton,
				Res.IdRes.sendButton, Res.IdRes.photoButton,
				Res.IdRes.cameraButton,
				 Res.IdRes.talkSwitchButton,
				Res.IdRes.moreMenuButton,
				Res.IdRes.sendTextButton,
				Res.IdRes.keyboardSwitchButton,
				Res.IdRes.moreButton };
	}

	@Override
	protected int getLayoutId() {
		return Res.LayoutRes.chatPage;
	}

	/**
	 * Stops playback, clears the helper's target id and deactivates the session before the base
	 * cleanup. The session-changed notification goes out only when this page sent, received or
	 * read something.
	 */
	@Override
	public void onDestroy(Context context) {
		KTChat.stopPlay(getHostContext());
		KTChatHelper.setTargetId(null);
		KTChat.deactivateSession(context, chatTarget);
		if (hasUnreadMessages) {
			Notification de = new Notification("kt.chat.session.content.changed");
			de.obj = chatTarget;
			NotificationCenter.postNotification(de);
		}
		super.onDestroy(context);
	}

	/**
	 * Darkens the pressed talk button by the brightness offset and posts code 15 so recording
	 * starts through the handler.
	 */
	public void playTalkAnimation(View talkButton) {
        
        setBrightnessMatrix(talkColorMatrix, 0.3888889f);
		if (talkBackground != null) {
			talkBackground
					.setColorFilter(new ColorMatrixColorFilter(talkColorMatrix));
		}
		talkButton.invalidate();
		getHandler().sendEmptyMessage(15);
		
		// This thread posts code 1 every 60 ms while isTalking is true, so the volume view follows
		// the talking power. It ends within one sleep of resetTalkState clearing the flag.
		Thread updateVolume = new Thread() {
			@Override
			public void run() {
				super.run();
				while (ChatController.isTalking) {
					try {
						getHandler().sendEmptyMessage(1);
						Thread.sleep(60);
					} catch (InterruptedException e) {
						
						e.printStackTrace();
					}
				}
			}

		};
		updateVolume.start();
	}

	@Override
	public void onBackPressed(Context context) {
		// Back is ignored while recording. Without a gameCode it hides the emoji panel and goes
		// back normally.
		if (isTalking) {
		} else {
			if (TextUtils.isEmpty(gameCode)) {
				hideBottomPanel();
				super.onBackPressed(context);				
			} else {
				// With a gameCode, two presses less than 3000 ms apart close the group chat
				// window. Presses at 0 and 2500 ms close it; presses at 0 and 3500 ms each show
				// the toast instead.
				long currentBackTime = System.currentTimeMillis();
				if (currentBackTime - lastBackTime < 3000) {
					KTChatGroupManager.close();
				} else {
					Toaster.show(Res.ResString.pressBackAgain);
				}
				lastBackTime = currentBackTime;
			}
		}
	}
	
	@Override
	protected boolean isHandlingBack() {
		return false;
	}

	/**
	 * Acts only while the menu panel is hidden: it re-anchors the bottom bar to the parent bottom
	 * and hides the emoji panel.
	 */
	public void hideBottomPanel() {
		if (menuPanel.getVisibility() == View.GONE) {
			LayoutParams whLayoutParams = (LayoutParams) bottomBar
					.getLayoutParams();
			whLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);
			bottomBar.setLayoutParams(whLayoutParams); // 使设置好的布局参数应用到控件InputLayout
			emojiPanel.setVisibility(View.GONE);
		}

	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);

	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);

	}

	/**
	 * Re-anchors the bottom bar to the parent bottom and hides the menu panel, without checking
	 * the emoji panel.
	 */
	public void hideMenuPanel() {
		LayoutParams whLayoutParams = (LayoutParams) bottomBar
				.getLayoutParams();
		whLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.TRUE);
		bottomBar.setLayoutParams(whLayoutParams);
		menuPanel.setVisibility(View.GONE);
	}

	/**
	 * Resets the input bar to text mode: keyboard input, no talk button,
	 * the more and keyboard-switch buttons shown, and both panels hidden.
	 */
	public void resetInputBar() {
		isInputMode = true;
		emojiPanelScroll.setVisibility(View.VISIBLE);
		inputEditText.setFocusable(true);
		inputEditText.setFocusableInTouchMode(true);
		inputEditText.requestFocus();
		talkSwitchButton.setVisibility(View.GONE);
		moreMenuButton.setVisibility(View.GONE);
		sendTextButton.setVisibility(View.GONE);
		talkButton.setVisibility(View.GONE);
		keyboardSwitchButton.setVisibility(View.VISIBLE);
		moreButton.setVisibility(View.VISIBLE);
		extraPanel.setVisibility(View.VISIBLE);
		sendButton.setVisibility(View.GONE);
		emojiButton.setVisibility(View.VISIBLE);
		// hideBottomPanel runs while the menu panel may still be visible, and only afterwards is
		// the menu panel hidden.
		hideBottomPanel();
		hideMenuPanel();
	}
	/**
	 * Data arrives through loadAvatars and notifications, so this load hook does nothing.
	 */
	@Override
	protected void loadPageData() {
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		Activity activity = (Activity) AppContext.getContext();
		// Emoji button: return to the text layout, then switch to emoji mode, hide the keyboard
		// and extra panel, and place the bottom bar above the emoji panel. The rule value 0 clears
		// the bottom alignment first.
		if (id == Res.IdRes.emojiButton) {
			resetInputBar();
			isInputMode = false;
			sendTextButton.setVisibility(View.VISIBLE);
			extraPanel.setVisibility(View.GONE);
			KeyboardUtil.hideKeyboard(getContentView());
			LayoutParams whLayoutParams = (LayoutParams) bottomBar
					.getLayoutParams();
			whLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			whLayoutParams.addRule(RelativeLayout.ABOVE, Res.IdRes.emojiPanel);
			bottomBar.setLayoutParams(whLayoutParams);
			emojiPanel.setVisibility(View.VISIBLE);
			menuPanel.setVisibility(View.GONE);

		} else if (id == Res.IdRes.sendButton) {
			hideBottomPanel();
			this.sendTextMessage();
		} else if (id == Res.IdRes.photoButton) {
			// The photo picker needs mounted external storage. The callback is stored in the
			// static PhotoCallbackHolder before the activity starts, and only a non-null Uri is
			// sent; the bitmap is not used.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Intent intent = new Intent();

				intent.setClass(activity, GetPhotoActivity.class);
				intent.putExtra("path_only", true);
				PhotoCallbackHolder.callback = new  PhotoCallback() {

					@Override
					public void onPhotoSelected(Bitmap bitmap, Uri attached) {
						if (attached != null) {
							sendPickedImage(attached);
						}
					}

				};
				activity.startActivity(intent);
			} else {

				Toaster.show(Res.ResString.externalStorageUnavailable);
			}
		} else if (id == Res.IdRes.cameraButton) {
			// A photo taken with the camera is shown and then sent. In a group chat, the floating
			// window is hidden after this click whether or not storage is mounted.
			if (!isExternalStorageMounted()) {
				Toaster.show(Res.ResString.externalStorageUnavailable);
			} else {
				CameraHelper.takePhoto(
						(Activity) getHostContext(), false,
						new ImagePicker.PickCallback() {

							@Override
							public void onImagePicked(byte what, Bitmap bitmap,
									Uri uri) {
								PageUtils.showPickedImage(
										getHostContext()
												.getContentResolver(), uri);
								sendPickedImage(uri);
							}
						});
			}
			if (!TextUtils.isEmpty(groupId)) {
				FloatingWindow.setShowing(false);
			}

		} else if (id == Res.IdRes.keyboardSwitchButton) {
			// The keyboard-switch button enters voice mode: the text field is hidden and the
			// hold-to-talk button shown, together with the talk-switch button that leads back.
			resetInputBar();
			KeyboardUtil.hideKeyboard(getContentView());
			emojiPanelScroll.setVisibility(View.GONE);
			talkButton.setVisibility(View.VISIBLE);
			keyboardSwitchButton.setVisibility(View.GONE);
			talkSwitchButton.setVisibility(View.VISIBLE);
			isInputMode = false;
		} else if (id == Res.IdRes.moreButton) {
			// The more button shows the menu panel and places the bottom bar above it.
			resetInputBar();
			moreButton.setVisibility(View.GONE);
			moreMenuButton.setVisibility(View.VISIBLE);
			isInputMode = false;
			KeyboardUtil.hideKeyboard(getContentView());
			LayoutParams whLayoutParams = (LayoutParams) bottomBar
					.getLayoutParams();
			whLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			whLayoutParams.addRule(RelativeLayout.ABOVE, Res.IdRes.menuPanel);
			bottomBar.setLayoutParams(whLayoutParams);
			emojiPanel.setVisibility(View.GONE);
			menuPanel.setVisibility(View.VISIBLE);
			emojiPager.setVisibility(View.VISIBLE);
		} else if (id == Res.IdRes.talkSwitchButton
				|| id == Res.IdRes.moreMenuButton || id == Res.IdRes.sendTextButton) {
			// These three buttons each return to text mode and hide the soft keyboard.
			resetInputBar();
			KeyboardUtil.hideActivityKeyboard(getHostContext());
		}

	}

	/**
	 * Codes handled: 1 volume, 2 limit reached, 5 image path ready, 8 seconds tick, 9 finish a
	 * recording, 10 too short, 15 start recording. Every path also passes the message to the base
	 * handleMessage.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		String str = "";
		switch (msg.what) {
		case 8:
			int updateSecondTime = Integer.valueOf(msg.arg1).intValue();
			if (volumeView != null) {
				volumeView.setSeconds(updateSecondTime);
			}
			break;
		// Finishing a recording: without network, the clip (msg.obj, otherwise pendingTalkMessage)
		// is deleted and the talk state reset.
		case 9:
			if (!SysUtils.isNetworkAvailable(AppContext
					.getContext())) {
				Toaster.show(Res.ResString.networkUnavailable);
				resetTalkState();
				if (msg.obj != null) {
					KTChat.deleteMessage(getHostContext(), (KTChatMessage) msg.obj);
				} else {
					KTChat.deleteMessage(getHostContext(), pendingTalkMessage);
				}
				return super.handleMessage(msg);
			}
			// While paused, the same clip is deleted and the flag cleared, so only one finished
			// recording is discarded per pause.
			if (isPaused) {
				isPaused = false;
				resetTalkState();
				if (msg.obj != null) {
					KTChat.deleteMessage(getHostContext(), (KTChatMessage) msg.obj);
				} else {
					KTChat.deleteMessage(getHostContext(), pendingTalkMessage);
				}
				return super.handleMessage(msg);
			}
			// Otherwise msg.obj is sent unless the press was marked cancelled, or
			// pendingTalkMessage is sent when no message came. The talk state is reset either way.
			if (msg.obj != null) {
				if (!isTalkCancelled) {
					resendMessage((KTChatMessage) msg.obj);
				}
			} else {
				if (pendingTalkMessage != null) {
					resendMessage(pendingTalkMessage);
				}
			}
			resetTalkState();
			break;
		// Too-short press: stops recording, marks it cancelled and shows state 2. A thread then
		// posts code 9 after 2000 ms, so the talk panel stays up that long before the reset.
		// Without a volume view nothing is posted.
		case 10:
			KTChat.stopTalk(getHostContext());
			if (volumeView != null) {
				isTalkCancelled = true;
				volumeView.setState(2);
				volumeView.setSeconds(2);
				Drawable obj = (Drawable) msg.obj;
				final Message message = new Message();
				message.what = 9;
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(2000);
							getHandler().sendMessage(message);
						} catch (InterruptedException e) {

							e.printStackTrace();
						}
					}
				};
				thread.start();
			}
			break;
		case 1:
			if (volumeView != null) {

				volumeView.setPower(KTChat.talkingPower(getHostContext()));
			}

			break;
		// At the limit, the volume view shows maxTalkMillis / 1000 = 60 seconds.
		case 2:
			if (volumeView != null) {
				volumeView.setSeconds((int) (maxTalkMillis / 1000));
			}
			break;
		case 5:
			str = (String) msg.obj;
			sendImageMessage(str);
			break;
		// Runs on the handler after playTalkAnimation and passes the target and maxTalkMillis as
		// an int to KTChat.startTalk.
		case 15:
			KTChat.startTalk(getHostContext(), chatTarget, 0, true,
					(int) maxTalkMillis);
			break;
		}

		return super.handleMessage(msg);
	}

	private boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Sends a type 2 message whose path and largeImagePath both point at the prepared file. Any
	 * text in the input goes along as the message text, and the field is cleared. Extras and row
	 * handling match sendTextMessage.
	 */
	private void sendImageMessage(String imagePath) {
		setInputLoading(true);
		String text = inputEditText.getText().toString();
		KTChatMessage message = new KTChatMessage();
		message.text = text;
		message.receiver = chatTarget;
		message.sender = selfUser;

		message.type = 2;
		message.status = 3;
		JSONObject extra = new JSONObject();
		FriendModel myselfModel = LoginManager
				.getLoginUser();
		try {
			extra.putOpt("sender_nickname",
					myselfModel.nickname);
			extra.putOpt("sender_headurl",
					myselfModel.headUrl);
			String str = extra.toString();
			message.setExtra(str.getBytes());
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		KTChatMedia attachment = new KTChatMedia();
		attachment.path = imagePath;
		attachment.largeImagePath = imagePath;
		message.media = attachment;
		KTChat.sendMessage(getHostContext(), message);
		inputEditText.setText("");
		addMessageItem(toMessageItem(message), true);

	}

	/**
	 * Shows or hides the talk panel and its mask, and refreshes talkView and volumeView. Group
	 * chats look them up under KTChatGroupManager.rootView; with no root view, neither field
	 * changes.
	 */
	public void setTalkVisible(boolean visible) {

		if (!TextUtils.isEmpty(groupId)) {
			if (KTChatGroupManager.rootView != null) {
				View emojiBar = KTChatGroupManager.rootView
						.findViewById(Res.IdRes.talkMask);
				talkView = KTChatGroupManager.rootView
						.findViewById(Res.IdRes.talkPanel);
				if (visible == true) {
					talkView.setVisibility(View.GONE);
					emojiBar.setVisibility(View.GONE);
				} else {
					talkView.setVisibility(View.VISIBLE);
					emojiBar.setVisibility(View.VISIBLE);
				}
				volumeView = (ChatVolumeView) talkView
						.findViewById(Res.IdRes.volumeView);
			}
		} else {
			// Outside group mode the lookup uses PanelManager's root. Showing the panel also makes
			// the content layout and every header child non-clickable, and hiding it makes them
			// clickable again.
			View rootView = PanelManager.getRootView();
			if (rootView != null) {
				View contentView = rootView
						.findViewById(Res.IdRes.contentLayout);
				contentView.setClickable(visible);
				ViewGroup headerView = (ViewGroup) rootView
						.findViewById(Res.IdRes.headerLayout);
				int childCount = headerView.getChildCount();
				for (int i = 0; i < childCount; i++) {
					headerView.getChildAt(i).setClickable(visible);
				}

				View emojiBar = rootView.findViewById(Res.IdRes.talkMask);
				talkView = rootView.findViewById(Res.IdRes.talkPanel);
				if (talkView != null) {
					if (visible == true) {
						talkView.setVisibility(View.GONE);
						emojiBar.setVisibility(View.GONE);
					} else {
						talkView.setVisibility(View.VISIBLE);
						emojiBar.setVisibility(View.VISIBLE);
					}
					volumeView = (ChatVolumeView) talkView
							.findViewById(Res.IdRes.volumeView);
				}
			}
		}
	}

	@Override
	protected boolean showLoadMoreFooter() {
		return false;
	}

	@Override
	protected boolean hideLoadMoreFooter() {
		return false;
	}

	/**
	 * Pull-to-refresh hides the keyboard and requests messages with true. The load success or
	 * failed notification ends the refresh.
	 */
	@Override
	public void onRefreshed() {
		KTLog.v("KTChatController", "TopicList refresh...");
        super.onRefreshed();
        KeyboardUtil.hideKeyboard(getContentView());

		KTChat.requestMessages(getHostContext(),
				chatTarget, true);
	}

}
