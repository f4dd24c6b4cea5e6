/*
 * Shows one topic with its replies in a paged list. The topic detail is fetched first, and its
 * result builds the list headers: the topic view from PostDetailView, plus a share-reward header
 * when the topic carries a reward and an SNS plugin can post. Only then are replies requested page
 * by page. topicModel holds the latest fetched Topic and previousModel the one it replaced, and
 * reply deletion and the like and favorite notifications adjust their counts. Per-reply actions
 * arrive as onItemAction codes and change an item only after the server reports success, while
 * reply, login and scroll notifications reload the page or slide the reply button.
 */
package com.elmetia.topic;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.ViewUtils;
import com.lanvotec.util.bitmap.BatchDownloadListener;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.community.LikeRecord;
import com.elmetia.community.Reply;
import com.elmetia.community.RewardStatus;
import com.elmetia.community.Topic;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.Settings2;
import com.elmetia.core.message.MessageApi;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.core.panel.ListPage;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PopupMenuUtil;
import com.elmetia.feed.CardCell;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.community.LikeListResponse;
import com.elmetia.res.R;
import com.elmetia.res.Res;
import com.elmetia.share.ShareHelper;
import com.elmetia.share.ShareParams2;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.tools.Toaster;
import com.elmetia.tools.Tools;
import com.elmetia.api.topic.TopicApi;
import com.elmetia.ui.Dialogs;
import com.elmetia.ui.PostDetailView;
import com.elmetia.widget.KTCompoundText;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.TouchListener;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.MenuPopup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * 话题回复列表。
 *
 */
public class TopicReplyPage extends ListPage implements FeedPage{

	/**
	 * The reply list, bound in onViewCreated; other methods find it again by the same id hw
	 * through getContentView.
	 */
	private ListView listView;
	/**
	 * Label inside footerView3 that shows either the no-replies text or the end-of-list text, and
	 * is hidden while more pages remain.
	 */
	private TextView footerText;
	/**
	 * Footer inflated once in onViewCreated and left attached; loadReplies switches between its
	 * label and the progress view fe from getFooterView.
	 */
	private View footerView3;
	/**
	 * Inflated by showRewardHeader on first use and set back to null by removeRewardHeader, so a
	 * later call inflates and attaches a fresh one.
	 */
	private View rewardHeader;
	private boolean fromTopicList = false;


	/**
	 * Floating reply button with id gC, listed in getClickableIds so its taps reach onClick;
	 * hidden for locked topics and slid away and back by the scroll notifications.
	 */
	private TextView replyButton;

	
	/**
	 * Starts as the topic passed in savedStat and is replaced by each successful detail fetch in
	 * loadPageData; set to null in onDestroy.
	 */
	private Topic topicModel;
	/**
	 * Topic view shown as a non-selectable list header; created once in initReplyList and given
	 * each fresh topic through setItem.
	 */
	private PostDetailView presenter;
	

	private Context context;

	/**
	 * True when at least one SNS plugin supports postStatus for the current region; it gates both
	 * the share button and the reward header.
	 */
	private boolean postEnabled;


	private boolean busy = false;
	
  /**
   * 该标志标记是否需要全屏显示本页面，不显示社区的标题栏。
   */
  private boolean standaloneMode;
  /**
   * Set by onRefreshed so loadPageData skips startLoading; the request callbacks then clear the
   * flag instead of calling stopLoading.
   */
  private boolean refreshing;
  
	
	/**
	 * Reads the starting topic and the intent flags only; views are built later in onViewCreated.
	 */
	public TopicReplyPage(Context context, Intent startIntent, HashMap<String, Object> savedStat) {
		super(context, startIntent, savedStat);
		this.context = context;
		
		// savedStat must be non-null and hold the topic under "model"; the constructor and
		// onViewCreated dereference it with no fallback.
		topicModel = (Topic) savedStat.get("model");
	  // With no start intent both flags stay false.
	  fromTopicList = startIntent == null ? false : startIntent.getBooleanExtra("from_topic_list", false);
		standaloneMode = startIntent == null ? false : startIntent.getBooleanExtra("standalone-mode", false);
		
		// Region 0 selects the China plugin set, and any other value selects the International
		// one.
		ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(context, "postStatus", Settings2.getRegion() == 0 ? "China" : "International");
		postEnabled = plugins != null && !plugins.isEmpty();
	}

	/**
	 * Requests the next page of up to 10 replies, starting at the offset getPageIndex() reports at
	 * call time.
	 */
	private void loadReplies() {
		final int pageSize = 10;
		// The offset is captured as a final local, so the callback treats the result as the page
		// it asked for and can spot a first page by offset 0.
		final int offset = getPageIndex();
		
		int reqId = TopicApi.getReplyList(topicModel.topicId, offset, pageSize, 0, 0, getPageTime(), new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object responseObject,
					Object response) {

				if (isDestroyed()) {
					return;
				}
				// A pull-to-refresh never starts the loading indicator (loadPageData skips
				// startLoading while refreshing), so only the flag is cleared here. Otherwise the
				// indicator is stopped.
				if (refreshing) {
					refreshing = false;
				} else {
					stopLoading();
				}
				
				// The pull view is finished on every completed request, refreshing or not.
				PullRefreshView pullview = (PullRefreshView) getContentView().findViewById(Res.IdRes.ff);
				pullview.finishRefresh();
				
				// On failure null is passed on to onDataLoaded together with the error flag.
				final LikeListResponse responseGot = isSuccess ? (LikeListResponse) responseObject : null;
				if (isSuccess) {
					ArrayList<LikeRecord> data = responseGot.getItems();
					
					// Running total across pages. A first page (a reload) starts it again, so the
					// last-page check below compares against a fresh count.
					if (offset == 0) {
						loadedCount = 0;
					}
					loadedCount += data.size();
					
					View footer = getFooterView();
					View footerView = footer.findViewById(Res.IdRes.fe);					
					// Worked example for a topic with 25 replies: pages of 10, 10 and 5 give
					// running totals 10, 20 and 25. The first two pages show the progress view fe,
					// and the third, where the total equals replyCount, shows text dw. A topic
					// with no replies shows text dA instead.
					if (topicModel == null || topicModel.replyCount == 0) {
						footerView3.setVisibility(View.VISIBLE);
						footerText.setText(context.getString(Res.ResString.dA));
						footerText.setVisibility(View.VISIBLE);
						footerView.setVisibility(View.GONE);
					} else if (data.size() <= 10 && loadedCount == topicModel.replyCount /*is the last page*/) {
						footerText.setText(context.getString(Res.ResString.dw));
						footerView3.setVisibility(View.VISIBLE);
						footerText.setVisibility(View.VISIBLE);
						footerView.setVisibility(View.GONE);
					} else {
						footerView3.setVisibility(View.VISIBLE);
						footerText.setVisibility(View.GONE);
						footerView.setVisibility(View.VISIBLE);
					}					
					
					
					// Once the rows are shown, a locked topic loses its reply button and the
					// page's notification observers are registered, which happens on every
					// successful page.
					showReplies(data, offset);
					if (topicModel.locked) {
						replyButton.setVisibility(View.GONE);
					}
					registerEvents();
				} else {
					KTError error = (KTError) response;
					Toaster.show(error.description);
					showEmptyState();
				}
				// Reached on success and on failure alike, with the response or null and the page
				// size of 10.
				onDataLoaded(responseGot, !isSuccess, pageSize);
			}
		});
		addRequestTag(reqId);
	}

	/**
	 * Fetches the topic detail; on success the loading state stays on, because initReplyList leads
	 * to loadReplies, whose callback stops it.
	 */
	@Override
	protected void loadPageData() {
		if (!refreshing) {
			startLoading();
		}
		int reqId = TopicApi.getTopicDetail(topicModel.topicId, new KTNetRequestListener() {
			
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object responseObject,
					Object response) {
				if (isDestroyed()) {
					return;
				}

				if (isSuccess) {
					// The earlier Topic instance is kept. The like and favorite handlers in
					// onNotification adjust its counts too, so it stays in step with the freshly
					// fetched one.
					previousModel = topicModel;
					topicModel = (Topic) responseObject;
					
					// Rebuilds or reuses the headers and then starts the reply load; the favorite
					// button is synced without animation because this only reflects fetched state.
					initReplyList(getContentView());
					updateFavoriteState(false);
					
					presenter.setItem(topicModel);
					// The header's buttons, hidden (hideList) until the topic is loaded.
					getRootView().findViewById(R.id.elmetia_message_option_panel).setVisibility(View.VISIBLE);
					showContent();
				} else {
					// On failure no reply load follows, so the refresh and loading states are
					// ended here.
					PullRefreshView pullview = (PullRefreshView) getContentView().findViewById(Res.IdRes.ff);
					pullview.finishRefresh();
					if (refreshing) {
						refreshing = false;
					} else {
						stopLoading();
					}
					showEmptyState();
					PageUtils.showErrorToast(response);
				}
			}
		});
		addRequestTag(reqId);
	}
	
	/**
	 * Attaches the progress footer while loading. hideLoadMoreFooter detaches it again, so the two must
	 * stay paired.
	 */
	@Override
	protected boolean showLoadMoreFooter() {
		// Adds the footer to the list and shows its progress view fe.
		ListView listView = (ListView) getContentView().findViewById(Res.IdRes.hw);
		View footerView = getFooterView();
		listView.addFooterView(footerView);
		View text = footerView.findViewById(Res.IdRes.fe);
		text.setVisibility(View.VISIBLE);
		return true;
	}
	
	@Override
	protected boolean hideLoadMoreFooter() {
		ListView listView = (ListView) getContentView().findViewById(Res.IdRes.hw);
		View footerView = getFooterView();
		View text = footerView.findViewById(Res.IdRes.fe);
		text.setVisibility(View.GONE);
		listView.removeFooterView(footerView);
		return true;
	}
	
	/**
	 * Pull-to-refresh entry: marks the refresh, resets the running reply count and refetches the
	 * topic before the replies.
	 */
	@Override
	public void onRefreshed() {
		super.onRefreshed();
		refreshing = true;
		loadedCount = 0;
		reloadPage();
	}

	@Override
	protected View createHeaderView(Context context) {
		Activity host = (Activity) context;
		final DialogViewFactory.DialogParams dialogP = new DialogViewFactory.DialogParams();
		dialogP.titleText = context.getString(Res.ResString.gi);
		dialogP.showCloseButton = true;
		// fullScreen follows standaloneMode, so the page can be shown without the community title
		// bar.
		dialogP.fullScreen = standaloneMode;
		dialogP.hideList = true;
		
		// button view id 1 is looked up again in updateFavoriteState
		dialogP.addButtonWithOptions(Res.DrawableRes.do_, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The action is chosen from topicModel.favorited at click time; the button's
				// selected state is changed only through updateFavoriteState.
				if (topicModel.favorited) {
					TopicActions.unfavoriteTopic(getHostContext(), topicModel, TopicReplyPage.this);
				} else {
					TopicActions.favoriteTopic(getHostContext(), topicModel, TopicReplyPage.this);
				}
			}
		}, 1, topicModel.favorited);
		
		// The share button exists only when an SNS plugin can post.
		if (postEnabled) {
			dialogP.addButton(Res.DrawableRes.cg, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Repeated quick taps are ignored by Tools.isFastClick.
					if (!Tools.isFastClick()) {
						shareTopic();
					}

        }
			});
		}
		
		return DialogViewFactory.buildDialogView(context, this, dialogP);
	}
	
  /**
   * Opens the share menu for this topic. Without a share reward the share runs with autoShare and
   * no callback. With a reward, a successful share is reported to MessageApi.shareTopic, and its
   * reply either opens RewardListPage or shows a toast; both outcomes remove the reward header.
   */
  private void shareTopic() {
		ShareParams2 shareParams = new ShareParams2();
		shareParams.content = String.format(Toaster
				.prepareFormat(getHostContext().getString(
				        Res.ResString.gj)), CategoryRegistry.appName);
		shareParams.url = topicModel.shareUrl;
		shareParams.clickEvent = "elmetia_sns_share_click";
		shareParams.successEvent = "elmetia_sns_share_success";
		shareParams.autoShare = topicModel.shareReward == null;
		shareParams.editable = false;
		shareParams.contentId = String.valueOf(topicModel.topicId);
		final ArrayList<String> images = topicModel.images;
		if (images != null && !images.isEmpty()) {
			// Only the first topic image is shared.
			shareParams.image = images.get(0);
		}
		final PopupMenuUtil.PopupMenuParams p = new PopupMenuUtil.PopupMenuParams();
		p.anchor = getRootView();
		p.fitWidth = true;
		p.gravity = Gravity.TOP | Gravity.RIGHT;
		p.mode = 1;
		
		if (topicModel.shareReward != null) {
			shareParams.callback = new KTPluginExecutor.Callback() {
				@Override
				public void onExecutionFailure(KTPluginError error) {
				}

				@Override
				public void onExecutionSuccess(Object result) {
					// The server hears of the share only after the plugin reports success, and a
					// plugin failure is ignored.
					int netReqId = MessageApi.shareTopic(String
							.valueOf(topicModel.topicId),
							new KTNetRequestListener() {

								@Override
								public void onNetRequestComplete(
										KTNetRequest request,
										boolean isSuccess,
										Object responseObject,
										Object response) {
									if (isSuccess) {
										RewardStatus rs = (RewardStatus) responseObject;
										if (rs.hasReward) {
									    removeRewardHeader();
											// The reward status is passed to RewardListPage under
											// the same "model" key this page reads, and its
											// message is marked read without a listener.
											HashMap<String, Object> savedState = new HashMap<String, Object>(1);
											savedState.put("model", rs);
											openPage(getHostContext(), new RewardListPage(getHostContext(), null, savedState));
											MessageApi.readMessages(rs.msgId,
													null);
										} else {
											Toaster.show(Res.ResString.eR);
											removeRewardHeader();
										}
									} else {
										PageUtils.showErrorToast(response);
									}
								}
							});
					addRequestTag(netReqId);
				}

			};
		}
		fillBounds(p);
		// The menu is shown from the context held by AppContext, cast to Activity, rather than
		// from this page's host context.
		ShareHelper.showShareMenu((Activity) AppContext
				.getContext(), shareParams, p);
	}
  

	@Override
	public int[] getClickableIds() {
		// The reply button is the only view id routed to onClick.
		return new int[] {Res.IdRes.gC};
	}

	@Override
	public int[] getAdapterIds() {
		return new int[] {Res.IdRes.hw};
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// Scroll observers follow the visible life of the page: added here and removed in onPause.
		// registerEvents adds them as well.
		NotificationCenter.addObserver(this, "kt.scrollup");
		NotificationCenter.addObserver(this, "kt.scrolldown");
	}
	
	@Override
	public void onPause(Context context) {
		super.onPause(context);
		NotificationCenter.removeObserver(this, "kt.scrollup");
		NotificationCenter.removeObserver(this, "kt.scrolldown");
	}
	
	@Override
	public void onDestroy(Context context) {
		// Cleared before super.onDestroy. Callbacks that arrive later must check isDestroyed or
		// null before touching these.
		topicModel = null;
		presenter = null;
		super.onDestroy(context);
	}
	
	/**
	 * Called from loadReplies after each successful page, not at construction, so topic, scroll,
	 * like, favorite and login events are handled only once replies have been shown.
	 */
	public void registerEvents() {
		NotificationCenter.addObserver(this, "kt.deletedtopic");
		NotificationCenter.addObserver(this, "kt.scrollup");
		NotificationCenter.addObserver(this, "kt.scrolldown");
		NotificationCenter.addObserver(this, "kt.likedtopic");
		NotificationCenter.addObserver(this, "kt.unlikedtopic");
		NotificationCenter.addObserver(this, "kt.favoritedtopic");
		NotificationCenter.addObserver(this, "kt.unfavoritedtopic");
		NotificationCenter.addObserver(this, "kt.login");
	}
	
	@Override
	protected int getLayoutId() {
		return Res.LayoutRes.bw;
	}

	@Override
	protected void onViewCreated(Context context, View root) {
		super.onViewCreated(context, root);
		
		listView = (ListView) root.findViewById(Res.IdRes.hw);
		bindAdapterView(listView);
		
	  // This footer stays attached for the life of the page, unlike the footer that
	  // showLoadMoreFooter and hideLoadMoreFooter add and remove.
	  footerView3 = View.inflate(context, Res.LayoutRes.A, null);
	  footerText = (TextView) footerView3.findViewById(Res.IdRes.bs);
	  listView.addFooterView(footerView3);
		
		replyButton = (TextView) root.findViewById(Res.IdRes.gC);
		if (!topicModel.locked) {
			replyButton.setVisibility(View.VISIBLE);
			// Entry animation 14 pops the button in; at its end the animation is cleared and the
			// view is laid out again at its current bounds.
			Animation anim = ViewUtils.loadAnimation(14);
			anim.setInterpolator(new OvershootInterpolator());
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					replyButton.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					int left = replyButton.getLeft();
					int top = replyButton.getTop();
					int width = replyButton.getWidth();
					int height = replyButton.getHeight();
					replyButton.clearAnimation();
					replyButton.layout(left, top, left + width, top + height);
				}
			});
			replyButton.startAnimation(anim);
		} else {
			replyButton.setVisibility(View.GONE);
		}
		
		// The topic detail is fetched first; its reply builds the list and loads the replies once.
		reloadPage();
	}
	
	/**
	 * root is the page root (from loadPageData), in which findViewById finds the list.
	 */
	private void initReplyList(View root) {
		final Activity host = (Activity) getHostContext();
		// The presenter is made once and reused across reloads; later topics reach it through
		// setItem in loadPageData.
		if (presenter == null) {
			presenter = new PostDetailView(topicModel, TopicReplyPage.this);
			presenter.refreshCover();
		}
		
		// With a share reward and a post-capable plugin, replies wait for the reward icons.
		// Whichever batch callback fires, showRewardHeader builds the header, with all-null
		// bitmaps on failure, and then calls loadReplies.
		if (topicModel.shareReward != null && postEnabled){
			int size = topicModel.shareReward.rewards.size();
			String[] keys = new String[size];
			for (int i = 0; i < size; i++) {
				// keys[i] is the sized icon URL of rewards[i], so keys, bitmaps and rewards share
				// indexes.
				keys[i] = ImageViewLoader.sizedUrl(topicModel.shareReward.rewards.get(i).getIcon(), 
						ImageConfig.iconSize,
						ImageConfig.iconSize);
			}
			BitmapUtil.batchDownload(keys, BitmapHelper.getAvatarCache(), new BatchDownloadListener() {
				
				@Override
				public void onSuccess(String[] keys, Bitmap[] bitmaps) {
					if (!isDestroyed()) {
						showRewardHeader(keys, bitmaps);
					}
				}
				
				@Override
				public void onFailure(String[] keys) {
					if (!isDestroyed()) {
						showRewardHeader(keys, new Bitmap[keys.length]);
					}
					
				}
			});
		} else {
			ListView listView = (ListView) root.findViewById(Res.IdRes.hw);
			if (rewardHeader != null) {
				listView.removeHeaderView(rewardHeader);
			}
			// When one header is already present, the list and its adapter are reused and only the
			// replies are reloaded. Otherwise the topic view is added as a non-selectable header
			// and an empty ItemAdapter is set before the first page loads.
			if (listView.getHeaderViewsCount() == 1) {
			  loadReplies();
			} else {
	      listView.addHeaderView(presenter.getRootView(), null, false);
	      listView.setAdapter(new ItemAdapter(host, listView, null));
	      loadReplies();
			}
		}
	}
	
	
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == Res.IdRes.gC) {
			// The composer opens only when handleUserTokenExpiredDefault returns true.
			if (PageUtils.handleUserTokenExpiredDefault(this)) {
				// The observer for new replies is registered only when the compose page is opened.
				// onNotification then reloads the list.
				NotificationCenter.addObserver(this, "kt.createdreply");
				Context context = getHostContext();
				HashMap<String, Object> savedState = new HashMap<String, Object>(1);
				savedState.put("model", topicModel);
				ReplyComposePage nextPage = new ReplyComposePage(context, null, savedState);
				openPage(context, nextPage);
			}
		}
	}
	
	/**
	 * Likes one reply on the server; a failure shows the server's error description and leaves the
	 * item unchanged.
	 */
	private void likeReply(final BaseListItem item, final Reply model) {
		if (PageUtils.handleUserTokenExpiredDefault(this)) {
			final int reqId = TopicApi.likeReply(model.replyId, model.topicId, new KTNetRequestListener() {
				
				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object responseObject,
						Object response) {
					if (isSuccess) {
						// Counts and like state change only after the server confirms. handleAction
						// code 2 means liked and 3 means unliked, as CardCell reads them.
						model.likeCount++;
						model.isLiked = 1;
						item.handleAction(2, 0, null);
					} else {
						KTError error = (KTError) response;
						Toaster.show(error.description);
					}
				}
			});
			addRequestTag(reqId);
		}
	}
	
	/**
	 * Mirror of likeReply: on success likeCount drops by one, isLiked becomes 0 and the item
	 * receives action 3.
	 */
	private void unlikeReply(final BaseListItem item, final Reply model) {
		if (PageUtils.handleUserTokenExpiredDefault(this)) {
			final int reqId = TopicApi.unlikeReply(model.replyId, model.topicId, new KTNetRequestListener() {
				
				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object responseObject,
						Object response) {
					stopLoading();
					if (isSuccess) {
						model.likeCount--;
						model.isLiked = 0;
						item.handleAction(3, 0, null);
					} else {
						KTError error = (KTError) response;
						Toaster.show(error.description);
					}
				}
			});
			addRequestTag(reqId);
		}
	}
	
	
	/**
	 * Asks for confirmation before the delete starts. On success the row is removed locally, and
	 * kt.deletedreply is posted with the Reply as its object.
	 */
	private void confirmDeleteReply(final BaseListItem item, final Reply model) {
    if (PageUtils.handleUserTokenExpiredDefault(this)) {
			Context context = getHostContext();
			Dialogs.showSimpleDialog(context, null, context.getString(Res.ResString.gK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startLoading();
					int reqId = TopicApi.deleteReply(model.topicId, model.replyId, new KTNetRequestListener() {

						@Override
						public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object responseObject,
								Object response) {
							stopLoading();
							if (isSuccess) {
								removeReply(item);
								Notification msg = new Notification("kt.deletedreply");
								msg.obj = model;
								NotificationCenter.postNotification(msg);
							} else {
								KTError error = (KTError) response;
								Toaster.show(error.description);
							}
						}
					});
					addRequestTag(reqId);
				}
			}, true);
    }
	}
	
	public void removeReply(final BaseListItem item) {
		// Registered before confirmDeleteReply posts kt.deletedreply, so this page's
		// onNotification also gets that notification and reloads.
		NotificationCenter.addObserver(this, "kt.deletedreply");
		// Both topics lose one reply so their counts stay equal; previousModel is set by the first
		// successful detail fetch, which comes before any reply row exists.
		topicModel.replyCount--;
		previousModel.replyCount--;
		ListView adapterView = (ListView) getContentView().findViewById(Res.IdRes.hw);
        ItemAdapter adapter = ItemAdapter.from(adapterView);
        adapter.removeItem(item);
        adapter.refresh();
	}
	
  private void reportReply(final Reply model) {
    Context hostContext = getHostContext();
	if (PageUtils.handleUserTokenExpiredDefault(this)) {
	  // The report page receives the reply id and the type reportTopicReply.
	  HashMap<String, Object> savedStat = new HashMap<String, Object>(3);
      savedStat.put("reportId", model.replyId);
      savedStat.put("type", "reportTopicReply");
      openPage(getHostContext(), new ReportReasonController(getHostContext(), null, savedStat));
	}
  }
  
    /**
     * Count of replies received since the last first-page load, compared with
     * topicModel.replyCount to detect the last page.
     */
    private int loadedCount;
	
	/**
	 * 加载出话题的跟帖
	 * @param data
	 *            跟帖的数据。
	 * @param offset
	 *            加载时数据的偏移量。
	 */
	private void showReplies(ArrayList<LikeRecord> data, int offset) {
		final Activity host = (Activity) getHostContext();
		// Null data is treated as an empty page.
		final int size = data == null ? 0 : data.size();
		ArrayList<BaseListItem> replies = new ArrayList<BaseListItem>();
		for (int i = 0; i < size; i++) {
			// Each LikeRecord is cast to Reply, so the reply list must hold Reply objects.
			CardCell reply = new CardCell(this, (Reply) data.get(i));
			replies.add(reply);
		}
		ListView listView = (ListView) getContentView().findViewById(Res.IdRes.hw);
		if (!hasNoItems(offset)) {
      // With headers or footers attached, ListView.getAdapter returns a HeaderViewListAdapter, so
      // the ItemAdapter is reached through getWrappedAdapter.
      ItemAdapter adapter = (ItemAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
			adapter.appendItems(replies);
			adapter.refresh();
		} else {
			// The new adapter replaces the old one and drops the earlier rows.
			listView.setAdapter(new ItemAdapter(host, listView, replies));
		}
	}
  
  private void updateFavoriteState(boolean showAnimation) {
    // the favorite button added with view id 1 in createTitleBar
    View button = getRootView().findViewById(1);
    // Only a real change touches the button, so a repeated notification neither re-selects nor
    // re-animates it.
    if (button.isSelected() != topicModel.favorited) {
      button.setSelected(topicModel.favorited);
      if (showAnimation) {
        button.startAnimation(AnimationUtils.loadAnimation(getHostContext(), Res.AnimRes.j));
      }
    }
  }
  
	/**
	 * Fills the reward header from the downloaded icons. images has one slot per reward, and a
	 * slot is null where its download failed.
	 */
	private void showRewardHeader(String[] keys, Bitmap[] images) {
		final Activity host = (Activity) getHostContext();
		boolean exist = true;
		if (rewardHeader == null) {
			exist = false;
			rewardHeader = host.getLayoutInflater().inflate(Res.LayoutRes.bP, null);
		}
		final int size = topicModel.shareReward.rewards.size();
		Bitmap defaultImage = null;
		// The first non-null icon becomes the header's main image; when every slot is null, the
		// image view keeps what it had.
		for (int i = 0; i < size; i++) {
			defaultImage = images[i];
			if (defaultImage != null) {
				break;
			}
		}
		
		if (defaultImage != null) {
			ImageView rewardView = (ImageView) rewardHeader.findViewById(Res.IdRes.ij);
			rewardView.setImageBitmap(defaultImage);
		}
		
		StringBuilder sbContent = new StringBuilder();
		sbContent.append(host.getString(Res.ResString.s));
		HashMap<String, Bitmap> bts = new HashMap<String, Bitmap>();
		// Example: rewards A with value 5 and B with value 2, with only the first icon loaded,
		// give text s followed by key, then "Ax5, Bx2". The key is String.valueOf(0 +
		// currentTimeMillis) and maps to the first bitmap in bts.
		for (int i = 0; i < size; i++) {
			if (images[i] != null) {
				// Adding i to the clock value makes the keys distinct within one call.
				String key = String.valueOf(i + System.currentTimeMillis());
				sbContent.append(key);
				bts.put(key, images[i]);
			}
			KTRewardItem riModel = topicModel.shareReward.rewards.get(i);
			sbContent.append(riModel.getName());
			sbContent.append('x');
			sbContent.append(riModel.getValue());
			
			if (i < size - 1) {
				sbContent.append(", ");
			}
		}
		
		
		KTCompoundText ktView = (KTCompoundText) rewardHeader.findViewById(Res.IdRes.ih);
		ktView.setImageMap(bts);
		ktView.setContent(sbContent.toString());
		
		
		TextView tv = (TextView) rewardHeader.findViewById(Res.IdRes.iu);
		String time = getHostContext().getResources().getString(Res.ResString.r) + " ";
		long times = topicModel.shareReward.time;
		String conTime = Tools.formatTime(getHostContext(), times);
		// A negative time, or one that formatTime cannot format, hides the label but keeps its
		// space, since INVISIBLE is used.
		if (times < 0 || conTime == null) {
			tv.setVisibility(View.INVISIBLE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(time + conTime);
		}
		
		// Only on first inflation: the tap is wired to shareTopic, and the headers are re-ordered
		// so the reward header sits above the topic view. The adapter is then reset with no rows.
		if (!exist) {
			rewardHeader.setOnTouchListener(new TouchListener());
			rewardHeader.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					shareTopic();
				}
			});
			ListView listView = (ListView) getContentView().findViewById(Res.IdRes.hw);
			listView.removeHeaderView(presenter.getRootView());
			listView.addHeaderView(rewardHeader);
			listView.addHeaderView(presenter.getRootView(), null, false);
			listView.setAdapter(new ItemAdapter(host, listView, null));
		}
		// Replies load after the header is in place, whether it is new or refreshed.
		loadReplies();
	}
	
	/**
	 * Called after a share outcome; nulling the field makes a later reward topic inflate a fresh
	 * header.
	 */
	private void removeRewardHeader() {
	  if (rewardHeader != null) {
	    ListView plv = (ListView) getContentView().findViewById(Res.IdRes.hw);
	    plv.removeHeaderView(rewardHeader);
	    rewardHeader = null;
	  }
	}
	
  /**
   * The topic replaced by the latest detail fetch. It stays null until loadPageData first
   * succeeds, which is why the like and favorite handlers check it.
   */
  private Topic previousModel;

	@Override
	protected void onNotification( Notification notification) {
		super.onNotification( notification);
		// A created or deleted reply refetches the topic and its replies from the start.
		if (notification.matchesName("kt.createdreply") || notification.matchesName("kt.deletedreply")) {
			reloadPage();
		} else if (notification.matchesName("kt.deletedtopic")) {
			onEnter(getHostContext());
		} else if (notification.matchesName("kt.scrollup")) {
			// Scroll-up hides the button: animation 15 runs with fill-after, then the view is laid
			// out 240 pixels lower and made invisible.
			if (!topicModel.locked && replyButton != null) {
				Animation anim = ViewUtils.loadAnimation(15);
				anim.setFillAfter(true); 
				anim.setInterpolator(new OvershootInterpolator());
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						if (replyButton != null) {
							int left = replyButton.getLeft();
							int top = replyButton.getTop() + 240;
							
							int width = replyButton.getWidth();
							int height = replyButton.getHeight();
							replyButton.clearAnimation();
							replyButton.layout(left, top, left + width, top + height);
							replyButton.setVisibility(View.INVISIBLE);
						}
					}
				});
				replyButton.startAnimation(anim);
			}
		} else if (notification.matchesName("kt.scrolldown")) {
			if (!topicModel.locked && replyButton != null) {
				// Scroll-down brings the button back with animation 14, showing it at the start
				// and laying it out at its current bounds at the end.
				Animation anim = ViewUtils.loadAnimation(14);
				anim.setInterpolator(new OvershootInterpolator());
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						if (replyButton != null) {
							replyButton.setVisibility(View.VISIBLE);
						}
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						if (replyButton != null) {
							int left = replyButton.getLeft();
							int top = replyButton.getTop();
							int width = replyButton.getWidth();
							int height = replyButton.getHeight();
							replyButton.clearAnimation();
							replyButton.layout(left, top, left + width, top + height);
						}
					}
				});
				replyButton.startAnimation(anim);
			}
		} else if (notification.matchesName("kt.likedtopic")) {
			// These handlers adjust only previousModel's counts and flags; topicModel is left as
			// it is.
			if (previousModel != null) {
	      previousModel.likeCount++;
	      previousModel.liked = true;
			}
			if (!isDestroyed() && presenter != null) {
				// The presenter receives action 1 for both like and unlike.
				presenter.handleAction(1, 0, null);
			}
		} else if (notification.matchesName("kt.unlikedtopic")) {
		  if (previousModel != null) {
		    previousModel.likeCount--;
		    previousModel.liked = false;
		  }
		  
			if (!isDestroyed() && presenter != null) {
				presenter.handleAction(1, 0, null);
			}
		} else if (notification.matchesName("kt.favoritedtopic")) {
		  if (previousModel != null) {
		    previousModel.favoriteCount++;
		    previousModel.favorited = true;
		  }
		  // The favorite button follows topicModel.favorited, with animation.
		  updateFavoriteState(true);
		} else if (notification.matchesName("kt.unfavoritedtopic")) {
		  if (previousModel != null) {
		    previousModel.favoriteCount--;
		    previousModel.favorited = false;
	    }
		  updateFavoriteState(true);
		} else if (notification.matchesName("kt.login")) {
			reloadPage();
		}
	}
	
	@Override
	public void onItemAction(final BaseListItem item, int msgId, final Object arg) {
		// Codes 0 to 6 act on a Reply. Codes 1001 to 1004, 1008 and 1009 act on the Topic or one
		// of its images. Codes 3 and 1005 both open a user profile, and unknown codes are ignored.
		switch (msgId) {
		case 0: {
			reportReply((Reply) arg);
			break;
		}
		case 1: {
			confirmDeleteReply(item, (Reply) arg);
			break;
		}
		case 2: {
			likeReply(item, (Reply) arg);
			break;
		}
		case 3:
		case 1005: {
			PageUtils.showUserInfo(this, arg);
			break;
		}
		case 4: {
			PageUtils.showImageViewer(null, null, (String) arg, this);
			break;
		}
		case 5: {
			unlikeReply(item, (Reply) arg);
			break;
		}
		case 6: {
			// popup menu of a single reply
			final View v = PageUtils.findChildForItem((ListView) getContentView().findViewById(
            		Res.IdRes.hw), item).findViewById(
            		Res.IdRes.ir);
			PopupMenuUtil.PopupMenuParams p = new PopupMenuUtil.PopupMenuParams();
			p.anchor = v;
			p.gravity = Gravity.TOP | Gravity.RIGHT;
			p.menu = new MenuPopup(getHostContext());
			((Activity) getHostContext()).getMenuInflater().inflate(Res.MenuRes.j,
					p.menu);
			// The delete entry iC is kept only for the reply's creator; the report entry iE is not
			// removed.
			if (!(((Reply) arg).creator.isCurrentUser())) {
				p.menu.removeItem(Res.IdRes.iC);
			}
			p.listener = new ActionMenu.MenuActionListener() {
				
				@Override
				public void onDismiss(ActionMenu menu) {
					
				}
				
				@Override
				public void onMenuItemClick(ActionMenu menu, MenuItem id) {
					final int groupId = id.getItemId();
					if (groupId == Res.IdRes.iE) {
						reportReply((Reply) arg);
					} else if (groupId == Res.IdRes.iC) {
						confirmDeleteReply(item, (Reply) arg);
					}
				}
			};
			showPopupMenu(p);
			break;
		}
		case 1001: {
			TopicActions.deleteTopic(getHostContext(), (Topic) arg, this);
			break;
		}
		
		case 1002: {
			TopicActions.reportTopic(getHostContext(), (Topic) arg, this);
			break;
		}
		
		case 1003: {
			TopicActions.likeTopic(getHostContext(), (Topic) arg, this);
			break;
		}	
		
		case 1004: {
			TopicActions.unlikeTopic(getHostContext(), (Topic) arg, this);
			break;
		}	
		
		case 1008: {
			// popup menu of the topic itself
			final View v = getContentView().findViewById(Res.IdRes.ir);
			PopupMenuUtil.PopupMenuParams p = new PopupMenuUtil.PopupMenuParams();
			p.anchor = v;
			p.gravity = Gravity.TOP | Gravity.RIGHT;
			p.menu = new MenuPopup(getHostContext());
			((Activity) getHostContext()).getMenuInflater().inflate(Res.MenuRes.j,
					p.menu);
			// The same rule as for replies: only the topic's creator keeps the delete entry.
			if (!(((Topic) arg).creator.isCurrentUser())) {
				p.menu.removeItem(Res.IdRes.iC);
			}
			p.listener = new ActionMenu.MenuActionListener() {
				
				@Override
				public void onDismiss(ActionMenu menu) {
					
				}
				
				@Override
				public void onMenuItemClick(ActionMenu menu, MenuItem id) {
					final int groupId = id.getItemId();
					if (groupId == Res.IdRes.iE) {
						TopicActions.reportTopic(getHostContext(), (Topic) arg, TopicReplyPage.this);
					} else if (groupId == Res.IdRes.iC) {
						TopicActions.deleteTopic(getHostContext(), (Topic) arg, TopicReplyPage.this);
					}
				}
			};
			showPopupMenu(p);
			break;
		}
		
		case 1009: {
			PageUtils.showImageViewer(null, null, (String) arg, this);
			break;
		}
		
		default: {
			break;
		}
		}
	}
}
