package com.elmetia.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyboardUtil;
import com.lanvotec.util.PreferenceUtil;
import com.lanvotec.util.ViewUtils;
import com.elmetia.analytics.Analytics;
import com.elmetia.api.topic.TopicApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.DialogViewFactory.DialogParams;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.core.panel.PopupMenuUtil.PopupMenuParams;
import com.elmetia.feed.PostItem;
import com.elmetia.feed.PromotionCell;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.community.CategoryRegistry.CategoryInfo;
import com.elmetia.community.LikeListResponse;
import com.elmetia.community.LikeRecord;
import com.elmetia.community.PostRecord;
import com.elmetia.community.Topic;
import com.elmetia.community.TopicEntry;
import com.elmetia.open.KTError;
import com.elmetia.res.R;
import com.elmetia.res.Res;
import com.elmetia.tools.Toaster;
import com.elmetia.ui.ScrollLoader.PageState;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.ActionMenu.MenuActionListener;
import com.elmetia.widget.menu.MenuEntry;
import com.elmetia.widget.menu.MenuPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * 帖子集合页
 */
public class TopicListController extends TopicListPage implements
		FeedPage {
	private TextView footerEmptyText;
	private ArrayList<BaseListItem> topics;
	private PageState listCache;
	private View footerView2;
	private View toppedHeader;
	// 置顶帖与帖子列表两个请求都完成后才结束加载
	private Hashtable<String, String> pendingRequests;
	private int categoryId = 0;
	private int loadedCount;
	private LikeListResponse lastResponse;

	private TextView scrollUpButton;

	/**
	 * This runs on the main looper after the delay set in onViewCreated. The destroyed check stops
	 * the guide menu from opening on a page that has already closed.
	 */
	private Handler handler2 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (!isDestroyed()) {
				maybeShowCategoryMenu();
			}
		}
	};

	public TopicListController(Context context, Intent intent,
			HashMap<String, Object> state) {
		super(context, intent, state);
		NotificationCenter.addObserver(this, "kt.loginregister.finish");
		NotificationCenter.addObserver(this, "kt.toppedtopics.read");
		NotificationCenter.addObserver(this, "kt.scrollup");
		NotificationCenter.addObserver(this, "kt.scrolldown");
		setNavigator(PanelManager.getTabWidget());
	}

	private void showCategoryMenu() {
		if (!PageUtils.isPageVisible(this)) {
			return;
		}
		KeyboardUtil.hideKeyboard(getContentView());
		final ArrayList<CategoryInfo> categories = CategoryRegistry.topicCategories;
		Context context = getHostContext();
		MenuPopup menu = new MenuPopup(context);
		int index = 0;
		for (CategoryInfo category : categories) {
			MenuEntry entry = new MenuEntry(context);
			entry.setTitle(category.name);
			entry.setItemId(index);
			menu.addItem(entry);
			index++;

		}

		PopupMenuParams params = new PopupMenuParams();
		params.menu = menu;
		params.selectedIndex = 0;
		params.anchor = getContentView().findViewById(Res.IdRes.category_button);
		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		params.listener = new MenuActionListener() {

			@Override
			public void onMenuItemClick(ActionMenu menu, MenuItem item) {
				// Item ids here are positions in CategoryRegistry.categories, set by the loop
				// above. The list must not change between building and selecting the menu, or
				// get() returns a different category or throws.
				CategoryInfo category = categories.get(item.getItemId());
				Intent intent = new Intent();
				intent.putExtra("category-id", category.id);
				openPage(getHostContext(), new TopicDetailController(getHostContext(), intent, null));
			}

			@Override
			public void onDismiss(ActionMenu menu) {
				CategoryMenuGuide.markVisited();

			}
		};
		showPopupMenu(params);
	}

	private void maybeShowCategoryMenu() {
		// The menu is shown only on a first visit or when a new category exists. Dismissing it
		// marks the guide as visited.
		if (!isDestroyed() && (CategoryMenuGuide.isFirstVisit() || CategoryMenuGuide.hasNewCategory())) {
			showCategoryMenu();
		}
	}

	private static synchronized String getToppedTopicIds() {
		return PreferenceUtil.getString(AppContext.getContext(), null,
				"kt_readed_topic_topped_ids", null);
	}

	private void bindClickListeners(View contentView) {
		Activity activity = (Activity) getHostContext();
		listView.setAdapter(new ItemAdapter(activity, listView, null));
	}

	private void handleTopicPage(final LikeListResponse likeListResponse,
			final ArrayList<LikeRecord> topics, final int requestedSize) {
		// An empty page skips the summary request and shows an empty set straight away.
		// onDataLoaded is not called on this path.
		int size = topics == null ? 0 : topics.size();
		if (size == 0) {
			showTopics(wrapTopics(topics), requestedSize);
			showContent();
		} else {
			// The ids are joined with commas and the trailing comma is removed. For example, ids 7
			// and 9 give "7,9". Entries that are not a Topic, such as promotions, add nothing.
			String topicIds = "";
			for (int i = 0; i < size; i++) {
				TopicEntry entry = (TopicEntry) topics.get(i);
				if (entry.item instanceof Topic) {
					topicIds += ((Topic) entry.item).topicId + ",";
				}
			}
			if (topicIds.length() > 0) {
				topicIds = topicIds.substring(0, topicIds.length() - 1);
			}
			final int total = size;
			final int netRequest = TopicApi.getTopicSummaries(
					topicIds, new KTNetRequestListener() {

						@Override
						public void onNetRequestComplete(KTNetRequest request,
								boolean suc, Object data, Object extra) {
							stopLoading();
							if (suc) {
								LikeListResponse response = (LikeListResponse) data;
								if (response != null) {
									ArrayList<LikeRecord> summaries = response
											.getItems();
									int i = 0;
									for (; i < total; i++) {
										TopicEntry entry = (TopicEntry) topics
												.get(i);
										if (entry.item instanceof Topic) {
											Topic topic = (Topic) entry.item;
											int summarySize = summaries == null ? 0
													: summaries.size();
											int j = 0;
											for (; j < summarySize; j++) {
												if (topic.topicId == ((Topic.TopicState) summaries
														.get(j)).topicId) {
													((Topic.TopicState) summaries.get(j))
															.applyTo(topic);
													break;
												}
											}
										}
									}
									TopicListController.this.showTopics(
											wrapTopics(topics), requestedSize);
								}
								showContent();
							} else {
								KTError error = (KTError) extra;
								KTLog.d("KTTopicListController",
										"topicSummaries failed, errorCode = "
												+ error.code);
								Toaster.show(error.description);
								showEmptyState();
							}
							// This runs on success and on failure, reporting the failure flag as
							// !suc with a page size of 15. It runs after showTopics so the base
							// page sees the rows already added.
							onDataLoaded(likeListResponse, !suc, 15);
						}
					});
			addRequestTag(netRequest);
		}
	}

	/**
	 * 获取帖子的概要信息
	 */
	private void fetchTopicSummaries(final ArrayList<BaseListItem> cells) {
		int size = cells == null ? 0 : cells.size();
		String topicIds = "";
		for (int i = 0; i < size; i++) {
			// Only PostItem cells carry a Topic, so promotion cells are skipped both here and when
			// summaries are applied.
			if (cells.get(i) instanceof PostItem) {
				topicIds += ((Topic) cells.get(i).getModel()).topicId + ",";
			}
		}
		if (topicIds.length() > 0) {
			topicIds = topicIds.substring(0, topicIds.length() - 1);
		}
		final int total = size;
		final int netRequest = TopicApi.getTopicSummaries(topicIds,
				new KTNetRequestListener() {

					@Override
					public void onNetRequestComplete(KTNetRequest request,
							boolean suc, Object data, Object extra) {
						stopLoading();
						if (suc) {
							LikeListResponse response = (LikeListResponse) data;
							if (response != null) {
								ArrayList<LikeRecord> summaries = response
										.getItems();
								int i = 0;
								for (; i < total; i++) {
									if (cells.get(i) instanceof PostItem) {
										Topic topic = (Topic) cells.get(i)
												.getModel();
										int summarySize = summaries == null ? 0
												: summaries.size();
										int j = 0;
										for (; j < summarySize; j++) {
											if (topic.topicId == ((Topic.TopicState) summaries
													.get(j)).topicId) {
												((Topic.TopicState) summaries.get(j))
														.applyTo(topic);
												break;
											}
										}
									}
								}
								// On success the same cells are passed back with size 0, which
								// rebinds them as a new adapter and does not append duplicates.
								TopicListController.this.addTopics(cells, 0);
							}
							showContent();
						} else {
							KTError error = (KTError) extra;
							KTLog.d("KTTopicListController",
									"topicSummaries failed, errorCode = "
											+ error.code);
							Toaster.show(error.description);
						}
					}
				});
		addRequestTag(netRequest);
	}

	private void addTopics(ArrayList<BaseListItem> topicsCells, int size) {
		if (listView != null) {
			// Whether this replaces or appends is decided by the size argument alone.
			// fetchTopicSummaries passes 0, which makes it a replace with the same cells.
			if (hasNoItems(size)) {
				topics = topicsCells;
				new ItemAdapter(getHostContext(), listView, topics).bind();
			} else {
				ItemAdapter adapter = ItemAdapter.from(listView);
				int numberOfTopics = topicsCells == null ? 0
						: topicsCells.size();
				for (int i = 0; i < numberOfTopics; i++) {
					BaseListItem cell = topicsCells.get(i);
					cell.setAdapter(adapter);
					topics.add(cell);
				}
			}
		}
	}

	private ArrayList<BaseListItem> wrapTopics(ArrayList<LikeRecord> topics) {
		int totalSize = topics == null ? 0 : topics.size();
		ArrayList<BaseListItem> cells = new ArrayList<BaseListItem>();
		for (int i = 0; i < totalSize; i++) {
			TopicEntry entry = (TopicEntry) topics.get(i);
			if (entry.item instanceof Topic) {
				cells.add(new PostItem(this, (Topic) entry.item));
			} else if (entry.item instanceof PostRecord) {
				PostRecord promotion = ((PostRecord) entry.item);
				cells.add(new PromotionCell(promotion, this, i));
			}
		}
		return cells;
	}

	private void showTopics(ArrayList<BaseListItem> topics, int size) {
		if (listView != null) {
			if (hasNoItems(size)) {
				this.topics = topics;
				listView.setAdapter(new ItemAdapter(getHostContext(), listView, this.topics));
			} else {
				ItemAdapter adapter = ItemAdapter.from(listView);
				int numberOfTopics = topics == null ? 0 : topics.size();
				for (int i = 0; i < numberOfTopics; i++) {
					BaseListItem cell = topics.get(i);
					cell.setAdapter(adapter);
					this.topics.add(cell);
				}
				adapter.refresh();
			}
		}
	}

	private void requestToppedTopics(int categoryId) {
		final int netRequest = TopicApi.getToppedTopics(categoryId,
				0, 15, new KTNetRequestListener() {

					@Override
					public void onNetRequestComplete(KTNetRequest request,
							boolean suc, Object data, Object extra) {
						TopicListController.this.getRefreshView().finishRefresh();
						if (pendingRequests != null) {
							pendingRequests.put("topicListTopped",
									"topicListTopped");
							// The shared set is keyed by a fixed name per request, so a repeat
							// reply from the same request cannot bring the count to 2. Only one
							// topped reply plus one list reply completes the pair, after which the
							// set is dropped.
							if (pendingRequests.size() == 2) {
								stopLoading();
								pendingRequests.clear();
								pendingRequests = null;
							}
						}
						// stopLoading is also called here regardless of the pending pair, so
						// loading ends on whichever of the two replies arrives first.
						stopLoading();
						if (suc) {
							LikeListResponse response = (LikeListResponse) data;
							if (response != null) {
								ArrayList<LikeRecord> topics = response.getItems();
								TopicListController.this.showToppedHeader(topics);
							}
						} else {
							KTError error = (KTError) extra;
							KTLog.d("KTTopicListController",
									"getTopicTopped failed, errorCode = "
											+ error.code);
							Toaster.show(error.description);
						}
					}
				});
		addRequestTag(netRequest);
	}

	private void showToppedHeader(ArrayList<LikeRecord> topics) {
		if (topics != null && topics.size() != 0) {
			// 显示置顶帖区域
			toppedHeader.findViewById(Res.IdRes.topped_container).setVisibility(View.VISIBLE);
			// The title comes only from the first topped topic, and an empty title is shown as the
			// bracketed untitled text.
			Topic topic = (Topic) topics.get(0);
			TextView title = (TextView) toppedHeader.findViewById(Res.IdRes.topped_title);
			if (TextUtils.isEmpty(topic.title)) {
				title.setText("["
						+ AppContext.getContext().getString(Res.ResString.untitled_topic)
						+ "]");
			} else {
				title.setText(topic.title);
			}
			toppedHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TopicListController.this.openPage(AppContext.getContext(), new ToppedTopicListController(
							AppContext.getContext(), null, null));
				}
			});
			// With no stored read list, every topped topic counts as unread. The count is shown as
			// the list size.
			String readedIds = getToppedTopicIds();
			if (TextUtils.isEmpty(readedIds)) {
				((TextView) toppedHeader
						.findViewById(Res.IdRes.topped_unread_count)).setText(""
						+ topics.size());
				toppedHeader.findViewById(Res.IdRes.topped_unread_count).setVisibility(
						View.VISIBLE);
			} else {
				// Ids are compared as decimal strings against the comma-separated stored list. A
				// topic counts as unread when no stored entry equals it.
				String[] readedTopicIds = readedIds.split(",");
				int unreadNum = 0;
				for (int i = 0; i < topics.size(); i++) {
					String topicId = "" + ((Topic) topics.get(i)).topicId;
					int j = 0;
					for (; j < readedTopicIds.length; j++) {
						if (topicId.equals(readedTopicIds[j])) {
							break;
						}
					}
					if (j == readedTopicIds.length) {
						unreadNum++;
					}
				}
				if (unreadNum > 0) {
					((TextView) toppedHeader
							.findViewById(Res.IdRes.topped_unread_count)).setText("" + unreadNum);
					toppedHeader.findViewById(Res.IdRes.topped_unread_count).setVisibility(
							View.VISIBLE);
				} else {
					toppedHeader.findViewById(Res.IdRes.topped_unread_count).setVisibility(
							View.GONE);
				}
			}
		} else {
			// 不显示置顶贴区域
			toppedHeader.findViewById(Res.IdRes.topped_container).setVisibility(View.GONE);
		}
	}

	private void requestTopicPage(int categoryId) {
		Context context = getHostContext();
		int start = getPageIndex();
		// The load-more event is logged only when a later page is requested onto a list that is
		// not empty, not on a first load or a reload.
		if (start > 0 && topics != null && !topics.isEmpty()) {
			// 加载更多
			Analytics.recordEvent(getHostContext(), "elmetia_community_topic_more", null);
		}
		final int netRequest = TopicApi.getTopicList(categoryId,
				start, 15, getPageTime(), new KTNetRequestListener() {

					@Override
					public void onNetRequestComplete(final KTNetRequest request,
							boolean suc, Object data, Object extra) {
						TopicListController.this.getRefreshView().finishRefresh();
						// This mirrors the topped request: each of the two replies records its own
						// key, and whichever arrives second finds size 2 and clears the set.
						if (pendingRequests != null) {
							pendingRequests.put("topicList", "topicList");
							if (pendingRequests.size() == 2) {
								stopLoading();
								pendingRequests.clear();
								pendingRequests = null;
							}
						}
						stopLoading();
						if (suc) {
							LikeListResponse response = (LikeListResponse) data;
							lastResponse = response;
							if (response != null) {
								ArrayList<LikeRecord> topics = response.getItems();
								int size = response.getCount();
								int total = response.getTotal();
								loadedCount += size;
								View footer = getFooterView().findViewById(
										Res.IdRes.load_more_progress);
								if (topics == null || topics.size() == 0) {
									footerView2.setVisibility(View.VISIBLE);
									footerEmptyText.setText(context
											.getString(Res.ResString.no_topics));
									footerEmptyText.setVisibility(View.VISIBLE);
									footer.setVisibility(View.GONE);
								} else if (size > 15
										|| loadedCount != total) {
									footerView2.setVisibility(View.VISIBLE);
									footerEmptyText.setVisibility(View.GONE);
									footer.setVisibility(View.VISIBLE);
								} else {
									footerEmptyText.setText(context
											.getString(Res.ResString.no_more_topics));
									footerView2.setVisibility(View.VISIBLE);
									footerEmptyText.setVisibility(View.VISIBLE);
									footer.setVisibility(View.GONE);
								}
								// start is passed as the requested size, so a start of 0 replaces
								// the list and a later offset appends to it.
								TopicListController.this.handleTopicPage(response,
										topics, start);
							}
						} else {
							KTError error = (KTError) extra;
							KTLog.d("KTTopicListController",
									"postRequestTopicData failed, errorCode = "
											+ error.code);
							Toaster.show(error.description);
						}
					}
				});
		addRequestTag(netRequest);
	}

	@Override
	protected View createHeaderView(Context context) {
		DialogParams params = new DialogParams();
		params.showCloseButton = false;
		params.titleText = context.getString(Res.ResString.all_categories);
		params.titleClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCategoryFilterMenu();
			}
		};
		params.addButton(Res.DrawableRes.settings_button, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Activity activity = (Activity) context;
				openPageWithContext(activity, new SettingsController(activity, null));
			}
		});
		return DialogViewFactory.buildDialogView(context, this, params);
	}

	void onCategorySelected(int categoryId, String categoryTitle) {
		if (!isDestroyed()) {
			Analytics.recordEvent(getHostContext(), "elmetia_community_topic_category_click", null);
			// Picking the category already shown does nothing and triggers no reload.
			if (this.categoryId != categoryId) {
				this.categoryId = categoryId;
				startLoading();
				// 切换版块，每个页面请求完成时进行关联
				if (pendingRequests != null) {
					pendingRequests.clear();
				} else {
					pendingRequests = new Hashtable<String, String>();
				}
				loadedCount = 0;
				reloadPage();
				requestToppedTopics(this.categoryId);
			}
		}
	}

	@Override
	protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		// The 300 ms delay lets the content view lay out before the category popup anchors to its
		// button.
		handler2.sendEmptyMessageDelayed(0, 300);
		Activity activity = (Activity) getHostContext();
		footerView2 = activity.getLayoutInflater().inflate(Res.LayoutRes.list_footer,
				null);
		footerEmptyText = (TextView) footerView2.findViewById(Res.IdRes.footer_text);
		listView.addFooterView(footerView2);
		toppedHeader = activity.getLayoutInflater().inflate(
				Res.LayoutRes.topped_header, null);
		toppedHeader.findViewById(Res.IdRes.topped_container).setVisibility(
				View.GONE);
		// The topped header is added with isSelectable false, so list clicks on it are not
		// reported as items. It stays hidden until showToppedHeader finds topped topics.
		listView.addHeaderView(toppedHeader, null, false);

		bindClickListeners(contentView);
		bindAdapterView(listView);
		listCache = getPageInfo();
		startLoading();
		requestToppedTopics(categoryId);
		requestTopicPage(categoryId);
	}

	@Override
	public void onNotification(Notification notification) {
		super.onNotification(notification);
		if ("kt.loginregister.finish"
				.equals(notification.name)) {
			fetchTopicSummaries(topics);
		} else if (notification.matchesName("kt.toppedtopics.read")) {
			toppedHeader.findViewById(Res.IdRes.topped_unread_count).setVisibility(
					View.GONE);
		} else if (notification.matchesName("kt.scrollup")) {
			Animation animation = ViewUtils.loadAnimation(15);
			animation.setFillAfter(true);
			animation.setInterpolator(new OvershootInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					int left = scrollUpButton.getLeft();
					// Adding 240 moves the button below its laid-out spot to match where the
					// fill-after animation left it. It is then hidden so the real layout stays in
					// step with what was drawn.
					int top = scrollUpButton.getTop() + 240;
					int width = scrollUpButton.getWidth();
					int height = scrollUpButton.getHeight();
					scrollUpButton.clearAnimation();
					scrollUpButton
							.layout(left, top, left + width, top + height);
					scrollUpButton.setVisibility(View.INVISIBLE);
				}
			});
			scrollUpButton.startAnimation(animation);
		} else if (notification.matchesName("kt.scrolldown")) {
			Animation animation = ViewUtils.loadAnimation(14);
			animation.setInterpolator(new OvershootInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					scrollUpButton.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					int left = scrollUpButton.getLeft();
					int top = scrollUpButton.getTop();
					int width = scrollUpButton.getWidth();
					int height = scrollUpButton.getHeight();
					// The animation is cleared before layout so the view does not draw the final
					// transform on top of an unchanged position.
					scrollUpButton.clearAnimation();
					scrollUpButton
							.layout(left, top, left + width, top + height);
				}
			});
			scrollUpButton.startAnimation(animation);
		}
	}

	@Override
	public void onItemAction(BaseListItem cell, int index, Object model) {
		super.onItemAction(cell, index, model);
	}

	@Override
	public int[] getClickableIds() {
		return new int[] { Res.IdRes.category_button,
				Res.IdRes.secondary_button };
	}

	@Override
	protected int getLayoutId() {
		return Res.LayoutRes.topic_list;
	}

	@Override
	public void onDestroy(Context context) {
		// Dropping the list and cache before the base destroy lets late replies find topics null.
		// showTopics and addTopics also check for a missing list view.
		this.topics = null;
		this.listCache = null;
		super.onDestroy(context);
	}

	@Override
	protected boolean isHandlingBack() {
		return true;
	}

	@Override
	public void onResume(Context context) {
		KeyboardUtil.hideKeyboard(getContentView());
		super.onResume(context);
		// Scroll notifications are observed only while the page is in front, so the category
		// button does not animate in the background.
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
	protected View createRootView(Context context) {
		View root = super.createRootView(context);
		scrollUpButton = (TextView) root.findViewById(Res.IdRes.category_button);
		scrollUpButton.setVisibility(View.VISIBLE);
		Animation animation = ViewUtils.loadAnimation(14);
		animation.setInterpolator(new OvershootInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				int left = scrollUpButton.getLeft();
				int top = scrollUpButton.getTop();
				int width = scrollUpButton.getWidth();
				int height = scrollUpButton.getHeight();
				scrollUpButton.clearAnimation();
				scrollUpButton.layout(left, top, left + width, top + height);
			}
		});
		scrollUpButton.startAnimation(animation);
		PageUtils.clearFocusOnScroll(this.listView);
		return root;
	}

	void showCategoryFilterMenu() {
		Context context = getHostContext();
		MenuPopup menu = new MenuPopup(context);

		ArrayList<CategoryInfo> categories = CategoryRegistry.topicCategories;

		final MenuEntry defaultEntry = new MenuEntry(context);
		defaultEntry.setItemId(0);
		defaultEntry.setTitle(Res.ResString.all_categories);
		menu.addItem(defaultEntry);

		int checked = 0;
		int index = 1;
		for (CategoryInfo category : categories) {
			MenuEntry entry = new MenuEntry(context);
			// Unlike showCategoryMenu, item ids here are category ids, and 0 stands for all
			// categories. A real category with id 0 would be indistinguishable from the default
			// entry.
			entry.setItemId(category.id);
			entry.setTitle(category.name);
			menu.addItem(entry);

			// checked counts from 1 because the default entry takes index 0. If no category
			// matches categoryId, the default entry stays selected.
			if (category.id == categoryId) {
				checked = index;
			}
			index++;
		}

		PopupMenuParams params = new PopupMenuParams();
		params.menu = menu;
		params.anchor = getRootView();
		params.selectedIndex = checked;
		params.listener = new MenuActionListener() {

			@Override
			public void onMenuItemClick(ActionMenu menu, MenuItem item) {
				int categoryId = item.getItemId();
				onCategorySelected(categoryId, (String) item.getTitle());
				TextView catNameTv = (TextView) getRootView().findViewById(
						R.id.elmetia_dialog_title);
				catNameTv.setText(item.getTitle());
			}

			@Override
			public void onDismiss(ActionMenu menu) {

			}
		};
		showPopupMenu(params);
	}

	@Override
	protected void loadPageData() {
		requestTopicPage(categoryId);
	}

	@Override
	protected boolean showLoadMoreFooter() {
		View footer = getFooterView();
		// The load-more footer is added while loading and removed in hideLoadMoreFooter, so a footer is
		// added once per show and must be removed once per show.
		listView.addFooterView(footer);
		footer.findViewById(Res.IdRes.load_more_progress).setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	protected boolean hideLoadMoreFooter() {
		View footer = getFooterView();
		footer.findViewById(Res.IdRes.load_more_progress).setVisibility(View.GONE);
		listView.removeFooterView(footer);
		return true;
	}

	@Override
	public void onRefreshed() {
		KTLog.v("KTTopicListController",
				"TopicList refresh...");
		super.onRefreshed();
		// A refresh resets the running count so the footer comparison against the total starts
		// again from the first page.
		loadedCount = 0;
		requestToppedTopics(categoryId);
		reloadPage();
		KeyboardUtil.hideKeyboard(getContentView());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == Res.IdRes.category_button) {
			showCategoryMenu();
		}
	}
}
