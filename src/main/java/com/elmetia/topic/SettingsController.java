/*
 * Runs the search entry page: a dialog-style header with a text input, a two-column grid of hot
 * keywords fetched from the server, and a list of stored search history with a clear button in its
 * footer. onViewCreated reads the history and builds the views, then loadPageData requests the hot
 * keywords. On success it fills the grid and rebuilds the history rows. Typing offers suggestions.
 * Picking one, pressing the search key or acting on a grid or history cell stores the term in
 * keyword and opens the result page through openSearch. A pause followed by a resume re-reads the
 * history and reloads the page.
 */
package com.elmetia.topic;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.community.LikeListResponse;
import com.elmetia.community.LikeRecord;
import com.elmetia.community.SearchRecord;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.DialogViewFactory.DialogParams;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.core.panel.ListPage;
import com.elmetia.feed.LinkCell;
import com.elmetia.feed.TextCell;
import com.elmetia.open.KTError;
import com.elmetia.res.Res;
import com.elmetia.tools.Toaster;
import com.elmetia.api.topic.TopicApi;
import com.elmetia.widget.PromptDialog;
import com.elmetia.widget.menu.ActionMenu;

import java.util.ArrayList;

public class SettingsController extends ListPage implements FeedPage{

	@Override
	public int[] getAdapterIds(){
		return new int[]{ Res.IdRes.search_history_list };
	}

	@Override
	public void onPause(Context context){
		super.onPause(context);
		// Records that the page left the screen, so the next onResume knows to reload.
		wasPaused = true;
	}

	/**
	 * Coming back from a search re-reads the history, which the search has added to.
	 */
	@Override
	public void onResume(Context context){
		super.onResume(context);
		// The first resume after creation finds wasPaused false and skips reloading, because
		// onViewCreated has already started the load.
		if(wasPaused){
			wasPaused = false;
			historyItems = SearchHistory.getSearchHistory(context);
			if(historyItems != null && historyItems.size() > 0 && !clearButton.isShown()){
				clearButton.setVisibility(View.VISIBLE);
			}
			loadPageData();
		}
	}

	private TextView			clearButton;
	private TextView			emptyText;
	private GridView			hotGrid;
	private TextView			headerText;
	private TextView			historyTitle;
	private ListView			historyList;
	ItemAdapter					listAdapter;
	private ArrayList<SearchRecord>	historyItems;
	private ArrayList<BaseListItem>	historyEntries;
	private boolean				needReload;
	private String				keyword;
	private boolean				wasPaused;
	private boolean				suppressSearch;
	View						contentView	= getFooterView();

	public SettingsController(Context context, Intent intent){
		super(context, intent);
	}

	/**
	 * Empties the in-memory rows and the stored history, then refreshes the adapter currently set
	 * on the history list so that no rows remain shown.
	 */
	private void clearHistory(){
		ItemAdapter adapter = ItemAdapter.from(historyList);
		clearList(historyEntries);
		SearchHistory.clearSearchHistory(getHostContext());
		adapter.refresh();
	}

	private void showKeywords(ArrayList<LikeRecord> items){
		// An empty result hides the hot-keyword title and the grid; items must not be null, since
		// its size is read directly.
		if(items.size() > 0){
			buildHotGrid(items);
		}else{
			emptyText.setVisibility(View.GONE);
			hotGrid.setVisibility(View.GONE);
		}
	}

	private void buildHotGrid(ArrayList<LikeRecord> hotKeywords){
		int size = hotKeywords == null ? 0 : hotKeywords.size();
		ArrayList<BaseListItem> entries = null;
		if(size > 0){
			entries = new ArrayList<BaseListItem>();
			for(int i = 0; i < size; i++){
				// Every record is cast to SearchRecord; any other type throws ClassCastException.
				String name = ((SearchRecord)hotKeywords.get(i)).keyword;
				entries.add(new LinkCell(this, name, i));
			}
		}
		// The grid always uses two columns, and with no keywords it gets an adapter built on a
		// null list.
		hotGrid.setNumColumns(2);
		hotGrid.setAdapter(new ItemAdapter(getHostContext(), hotGrid, entries));
	}

	/**
	 * Builds the history rows, newest first.
	 */
	private ArrayList<BaseListItem> buildHistoryItems(ArrayList<SearchRecord> items){
		int count = (items == null ? 0 : items.size());
		ArrayList<BaseListItem> entries = new ArrayList<BaseListItem>();
		// Example: stored records a, b, c give rows c, b, a, and a null list yields an empty,
		// non-null row list.
		for(int i = count - 1; i >= 0; i--){
			SearchRecord search = items.get(i);
			entries.add(new TextCell(this, search.keyword));
		}
		return entries;
	}

	private void showHistory(ArrayList<BaseListItem> items){
		// Each call builds a new adapter over the given rows and keeps them in historyEntries,
		// which clearHistory later empties.
		needReload = false;
		ListView listView = (ListView)getContentView().findViewById(Res.IdRes.search_history_list);
		historyEntries = items;
		ItemAdapter adapter = new ItemAdapter(getHostContext(), listView, historyEntries);
		listView.setAdapter(adapter);
		adapter.refresh();
	}

	private void clearList(ArrayList<BaseListItem> list){
		int size = list == null ? 0 : list.size();
		for(int i = size - 1; i >= 0; i--){
			list.remove(i);
		}

	}

	private void showClearDialog(Context context){
		DialogInterface.OnClickListener eventListener = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which){
				// Confirm clears the history and hides the clear button; INVISIBLE keeps the
				// button's space in the footer.
				clearHistory();
				clearButton.setVisibility(View.INVISIBLE);
			}
		};

		Activity activity = (Activity)context;
		PromptDialog builder = new PromptDialog(activity, Res.LayoutRes.alert_dialog);
		builder.setMessage(activity.getString(Res.ResString.clear_history_confirm));
		builder.setNegativeButton(activity.getString(Res.ResString.cancel), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which){
			}
		});
		builder.setPositiveButton(activity.getString(Res.ResString.confirm),eventListener);
		builder.show();
	}

	@Override
	protected View createHeaderView(Context context){
		DialogParams params = new DialogParams();
		params.showCloseButton = true;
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
				if(!TextUtils.isEmpty(searchKey)){
					// An empty input leaves keyword at its previous value, so a later search still
					// uses the last non-empty term.
					keyword = searchKey.trim();

				}
				if(!suppressSearch){
					TopicActions.shareWithSuggestions(getRootView(), SettingsController.this, searchKey, new ActionMenu.MenuActionListener(){

						@Override
						public void onMenuItemClick(ActionMenu menu, MenuItem item){
							// The flag is set before editable.replace because replacing the text
							// fires afterTextChanged again. That nested call sees the flag, skips
							// the suggestion menu and resets the flag.
							suppressSearch = true;
							String replace = (String)item.getTitle();
							// Example: with keyword "cat", picking "cats" replaces characters 0 to
							// 3 of the input with "cats", and the search then opens for "cats".
							editable.replace(0, keyword.length(), replace);
							keyword = replace;
							openSearch();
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
				v.requestFocus();
				hideKeyboard(v);
			}
		};
		params.editorActionListener = new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				switch(actionId){
					case EditorInfo.IME_ACTION_SEARCH:
						// Only a non-blank input opens the search, and the search uses the keyword
						// field rather than the raw text; returning false lets the default editor
						// handling continue.
						if(!TextUtils.isEmpty(v.getText().toString().trim())){
							openSearch();
						}
						break;
				}
				return false;
			}
		};
		return DialogViewFactory.buildDialogView(context, this, params);
	}

	@Override
	protected int[] getClickableIds(){
		// No views are registered for clicks, and onClick has an empty body.
		return null;
	}

	@Override
	protected int getLayoutId(){
		return Res.LayoutRes.search_page;
	}

	@Override
	protected void onViewCreated(final Context context, View rootView){
		super.onViewCreated(context, rootView);
		Activity activity = (Activity)getHostContext();
		headerText = (TextView)rootView.findViewById(Res.IdRes.title_bar_right_text);
		if(headerText != null){
			headerText.setVisibility(View.GONE);
		}
		emptyText = (TextView)rootView.findViewById(Res.IdRes.hot_keywords_title);
		hotGrid = (GridView)rootView.findViewById(Res.IdRes.hot_keywords_grid);

		historyTitle = (TextView)rootView.findViewById(Res.IdRes.search_history_title);
		// The history title stays hidden until the stored history has at least one entry.
		historyTitle.setVisibility(View.INVISIBLE);
		historyList = (ListView)getContentView().findViewById(Res.IdRes.search_history_list);

		historyItems = SearchHistory.getSearchHistory(context);
		listAdapter = new ItemAdapter(context, historyList, null);
		// 历史搜索页面
		View v = activity.getLayoutInflater().inflate(Res.LayoutRes.search_history_footer, null);
		clearButton = (TextView)v.findViewById(Res.IdRes.clear_history_button);
		clearButton.setText(Res.ResString.clear_history);
		clearButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){
				showClearDialog(context);
			}
		});

		// The footer with the clear button is added before setAdapter below, because older Android
		// versions accept list footers only before an adapter is set.
		historyList.addFooterView(v);
		if(historyItems.size() > 0){
			historyTitle.setVisibility(View.VISIBLE);
		}else{
			clearButton.setVisibility(View.INVISIBLE);
		}

		historyList.setAdapter(listAdapter);
		// The loading state started here ends in the hot-keyword request's callback, whichever way
		// the request completes.
		startLoading();
		loadPageData();
	}

	@Override
	public void onBackPressed(Context context){
		onLeave(context);
	}

	@Override
	public void onDestroy(Context context){
		historyEntries = null;
		if(hotGrid != null){
			hotGrid.setAdapter(null);
			hotGrid = null;
		}
		super.onDestroy(context);
	}

	public void openSearch(){
		Intent intent = new Intent();
		intent.putExtra("keyword", keyword);
		openPage(AppContext.getContext(), new TopicSearchResultController(AppContext.getContext(), intent, null));
	}

	@Override
	public void onClick(View v){
	}

	@Override
	protected void loadPageData(){
		// 最热标签
		addRequestTag(TopicApi.getHotKeywords("10", new KTNetRequestListener(){

			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error){
				stopLoading();
				if(success){
					LikeListResponse r = (LikeListResponse)result;
					ArrayList<LikeRecord> hotKeywords = r.getItems();
					showKeywords(hotKeywords);
					showHistory(buildHistoryItems(historyItems));
					showContent();
				}else{
					Toaster.show(((KTError)error).description);
					showEmptyState();
				}
			}
		}));
	}

	@Override
	protected boolean showLoadMoreFooter(){
		getFooterView().setVisibility(View.VISIBLE);
		// Shows the load-more footer with 20 pixels of padding above and below.
		getFooterView().setPadding(0, 20, 0, 20);
		return true;
	}

	@Override
	protected boolean hideLoadMoreFooter(){
		getFooterView().setVisibility(View.GONE);
		// A negative top padding equal to the footer's height collapses it fully, in addition to
		// hiding it.
		getFooterView().setPadding(0, -getFooterView().getHeight(), 0, 0);
		return true;
	}

	@Override
	public void onRefreshed(){
		super.onRefreshed();
		// needReload is only ever assigned false, in showHistory, so a pull-to-refresh here always
		// reloads the page.
		if(!needReload){
			reloadPage();

		}else{
			getRefreshView().finishRefresh();
		}
	}

	@Override
	public void onItemAction(BaseListItem c, int eventCode, Object data){
		// Event codes 1 and 2 are handled the same way: the data's string form becomes the keyword
		// and the search opens. Any other code is ignored.
		switch(eventCode){
			case 1:
				keyword = data.toString();
				openSearch();
				break;
			case 2:
				keyword = data.toString();
				openSearch();
				break;
		}
	}
}
