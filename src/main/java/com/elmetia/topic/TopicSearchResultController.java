/*
 * Runs the topic search result page. The keyword arrives as an intent extra and appears prefilled
 * in a dialog-style header, and results fill a list that has a total-count header row and a hint
 * footer. loadResults sends a paged search using the base page's index and time and builds rows
 * from the response. It then replaces or extends the list through showResults and reports the
 * outcome to onDataLoaded. A new search from the input, by the search key or by a picked
 * suggestion, stores the term in the history, resets paging and loads again.
 */
package com.elmetia.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyboardUtil;
import com.elmetia.community.LikeListResponse;
import com.elmetia.community.LikeRecord;
import com.elmetia.community.PostRecord;
import com.elmetia.community.SearchRecord;
import com.elmetia.community.Topic;
import com.elmetia.community.TopicEntry;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.DialogViewFactory.DialogParams;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.feed.PostItem;
import com.elmetia.feed.PromotionCell;
import com.elmetia.open.KTError;
import com.elmetia.res.Res;
import com.elmetia.tools.Toaster;
import com.elmetia.api.topic.TopicApi;
import com.elmetia.widget.menu.ActionMenu;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicSearchResultController extends TopicListPage implements FeedPage{

	private boolean					suppressSearch;
	private ArrayList<BaseListItem>	resultItems;
	/**
	 * This class never changes the value, so every request from here passes 0 as its first
	 * argument.
	 */
	public static int				startPage	= 0;
	private String					keyword;
	private TextView				countLabel;
	private TextView				resultHint;

	public TopicSearchResultController(Context context, Intent intent, HashMap<String, Object> params){
		super(context, intent, params);
		keyword = intent.getStringExtra("keyword");
	}

	private ArrayList<BaseListItem> buildResultItems(ArrayList<LikeRecord> listData){
		int count = (listData == null ? 0 : listData.size());
		ArrayList<BaseListItem> entries = new ArrayList<BaseListItem>();
		for(int i = 0; i < count; i++){
			// Every record is cast to TopicEntry. An entry whose item is a Topic becomes a post
			// row, a PostRecord item becomes a promotion row given its index, and any other item
			// is skipped.
			TopicEntry topicEntry = (TopicEntry)listData.get(i);
			if(topicEntry.item instanceof Topic){
				entries.add(new PostItem(this, (Topic)topicEntry.item));
			}else if(topicEntry.item instanceof PostRecord){
				entries.add(new PromotionCell((PostRecord)topicEntry.item, this, i));
			}
		}
		return entries;
	}

	@Override
	protected View createRootView(final Context context){
		Activity activity = (Activity)getHostContext();
		View contentView = super.createRootView(context);
		listView = (ListView)contentView.findViewById(Res.IdRes.topic_list);
		View headerView = activity.getLayoutInflater().inflate(Res.LayoutRes.search_result_header, null);
		countLabel = (TextView)headerView.findViewById(Res.IdRes.search_result_count);
		// The count header is added to the list here, before onViewCreated sets any adapter.
		listView.addHeaderView(headerView);

		PageUtils.clearFocusOnScroll(listView);
		return contentView;
	}

	private void bindAdapter(View rootView){
		Activity activity = (Activity)getHostContext();
		// Sets an adapter with no rows until the first response arrives; the rootView argument is
		// not read.
		listView.setAdapter(new ItemAdapter(activity, listView, null));

	}

	private void showResults(ArrayList<BaseListItem> items, int offset){

		if(listView != null){
			// When hasNoItems(offset) holds, the adapter is replaced and its row list is kept in
			// resultItems. Otherwise rows are appended to resultItems, which must already hold a
			// list from such an earlier call.
			if(hasNoItems(offset)){
				resultItems = items;
				listView.setAdapter(new ItemAdapter(getHostContext(), listView, resultItems));
			}else{
				ItemAdapter adapter = ItemAdapter.from(listView);
				int count = items == null ? 0 : items.size();
				for(int i = 0; i < count; i++){
					BaseListItem entry = items.get(i);
					// Each appended row is pointed at the current adapter before it is added.
					entry.setAdapter(adapter);
					resultItems.add(entry);
				}
				adapter.refresh();
			}
		}
	}

	private void loadResults(int startPage){
		// The page index and time are read before the request is sent, so the callback works with
		// the offset this request was made for.
		final int offset = getPageIndex();
		long lastId = getPageTime();
		startLoading();
		addRequestTag(TopicApi.searchTopics(startPage, keyword, offset, 15, lastId, new KTNetRequestListener(){

			@Override
			public void onNetRequestComplete(KTNetRequest req, final boolean success, final Object result, final Object error){
				// The refresh spinner and the loading state are cleared first, whatever the
				// outcome.
				getRefreshView().finishRefresh();
				stopLoading();
				LikeListResponse res = null;
				if(success){
					res = (LikeListResponse)result;
					if(res != null){
						ArrayList<LikeRecord> bodyList = res.getItems();
						// The count header shows only when this response carries rows and uses the
						// response total; a null or empty page hides it.
						if(bodyList != null && bodyList.size() > 0){
							if(countLabel.getVisibility() == View.GONE){
								countLabel.setVisibility(View.VISIBLE);
							}
							String prefix = getHostContext().getString(Res.ResString.search_result_count_format);
							countLabel.setText(String.format(Toaster.prepareFormat(prefix), res.getTotal()));
						}else{
							countLabel.setVisibility(View.GONE);
						}

						// A null or empty row list shows the no-result hint, and any rows show the
						// end-of-results hint.
						if(bodyList == null){
							resultHint.setText(AppContext.getContext().getString(Res.ResString.search_no_result));
						}else if(bodyList.size() > 0){
							resultHint.setText(AppContext.getContext().getString(Res.ResString.search_result_end));
						}else{
							resultHint.setText(AppContext.getContext().getString(Res.ResString.search_no_result));
						}
						showResults(buildResultItems(bodyList), offset);
						// store search keyword
						SearchRecord model = new SearchRecord();
						// The keyword is stored on every successful non-null response, including
						// later pages and searches with no results.
						model.keyword = keyword;
						SearchHistory.addSearchInfo(getHostContext(), model);

					}
					showContent();
				}else{
					// Error details are shown only for a non-empty keyword, but the empty state is
					// shown either way.
					if(!TextUtils.isEmpty(keyword)){
						countLabel.setVisibility(View.GONE);
						KTError errorInfo = (KTError)error;
						KTLog.d("KTTopicSearchController", "postSearch failed, errorCode = " + errorInfo.code);
						Toaster.show(errorInfo.description);
					}
					showEmptyState();
				}
				// Runs on both outcomes; on failure res is null and the second argument is true.
				onDataLoaded(res, !success, 15);
			}
		}));
	}

	@Override
	protected View createHeaderView(final Context context){
		DialogParams params = new DialogParams();
		params.showCloseButton = true;
		params.inputText = keyword;
		params.textWatcher = new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){
			}

			@Override
			public void afterTextChanged(final Editable editable){
				String searchKey = editable.toString();
				// Clearing the input sets keyword to an empty string, so the search key then
				// starts no load.
				if(!TextUtils.isEmpty(searchKey)){
					keyword = searchKey.trim();
				}else{
					keyword = "";
				}
				if(!suppressSearch){
					TopicActions.shareWithSuggestions(getRootView(), TopicSearchResultController.this, searchKey, new ActionMenu.MenuActionListener(){

						@Override
						public void onMenuItemClick(ActionMenu menu, MenuItem item){
							// The flag is set before replace, so the afterTextChanged call that
							// the replacement triggers skips the suggestion menu and clears the
							// flag.
							suppressSearch = true;
							String replace = (String)item.getTitle();
							editable.replace(0, keyword.length(), replace);
							keyword = replace;
							if(!TextUtils.isEmpty(keyword)){
								// hideLoading followed by startLoading restarts the loading state
								// for the new search, and resetPaging runs before loadResults so
								// the page index and time it reads are the reset ones.
								hideLoading();
								startLoading();
								SearchRecord searchInfo = new SearchRecord();
								searchInfo.keyword = keyword;
								SearchHistory.addSearchInfo(context, searchInfo);
								resetPaging();
								loadResults(startPage);
							}
						}
						@Override
						public void onDismiss(ActionMenu menu){
						}
					});
				}
				suppressSearch = false;
			}
		};
		params.inputClickListener = new View.OnClickListener(){

			@Override
			public void onClick(View v){
			}
		};
		params.editorActionListener = new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				switch(actionId){
					case EditorInfo.IME_ACTION_SEARCH:
						KTLog.i("KTTopicSearchController", "aa searchResult strSearch====" + keyword);
						// The search uses the keyword field, not the raw input text, and an empty
						// keyword does nothing; returning false leaves the default editor handling
						// in place.
						if(!TextUtils.isEmpty(keyword)){
							hideLoading();
							startLoading();
							SearchRecord searchInfo = new SearchRecord();
							searchInfo.keyword = keyword;
							SearchHistory.addSearchInfo(context, searchInfo);
							resetPaging();
							loadResults(startPage);
						}
						break;
				}
				return false;
			}
		};
		return DialogViewFactory.buildDialogView(context, this, params);
	}

	@Override
	protected void onViewCreated(Context context, View rootView){
		super.onViewCreated(context, rootView);
		Activity activity = (Activity)getHostContext();
		View v = activity.getLayoutInflater().inflate(Res.LayoutRes.search_result_footer, null);
		// resultHint is assigned here, before reloadPage runs, and the search callback writes to
		// it.
		resultHint = (TextView)v.findViewById(Res.IdRes.search_result_hint);
		listView.addFooterView(v);
		bindAdapter(rootView);
		startLoading();
		bindAdapterView(listView);
		reloadPage();
	}

	@Override
	public int[] getClickableIds(){
		// Both title bar ids are registered, but onClick has an empty body.
		return new int[]{ Res.IdRes.title_bar_right_text, Res.IdRes.title_bar_right_button };
	}

	@Override
	public void onDestroy(Context c){
		super.onDestroy(c);
		resultItems = null;
	}

	@Override
	public void onResume(Context c){
		KeyboardUtil.hideKeyboard(getContentView());
		super.onResume(c);
	}

	@Override
	public void onPause(Context c){
		super.onPause(c);
	}

	@Override
	public void onClick(View v){
	}

	@Override
	protected void loadPageData(){
		loadResults(startPage);
	}

	@Override
	protected boolean showLoadMoreFooter(){
		View footerView = getFooterView();
		// The shared footer view is added to the list while loading and removed again in
		// hideLoadMoreFooter.
		listView.addFooterView(footerView);
		return true;
	}

	@Override
	protected boolean hideLoadMoreFooter(){
		// Removes the same footer instance that showLoadMoreFooter added.
		listView.removeFooterView(getFooterView());
		return true;
	}

	@Override
	public void onRefreshed(){
		KTLog.v("KTTopicSearchController", "TopicList refresh...");
		super.onRefreshed();
		// Every pull-to-refresh reloads the page and then hides the keyboard.
		reloadPage();
		KeyboardUtil.hideKeyboard(getContentView());
	}
}
