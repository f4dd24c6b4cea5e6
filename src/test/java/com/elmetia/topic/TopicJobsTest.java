/*
 * Runs the topic tab end to end through the panel. Each test starts the game, may register a user
 * and seed topics through TopicApi, opens the panel's second tab, and then clicks through pages,
 * checking both the views and what the server returns. Helpers read the list adapters and count
 * only BaseListItem entries, so header and footer rows are left out. They also force a 480 by 800
 * layout so a ListView builds child rows before they are read or clicked. Popup menus and dialogs
 * are driven by their visible text, and the current page is read from the tab widget's top page,
 * so each step relies on the previous navigation having settled under idle or await.
 */
package com.elmetia.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.api.topic.TopicApi;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.community.Reply;
import com.elmetia.community.Topic;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.CoreState;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.login.LoginManager;
import com.elmetia.res.R;
import com.jallano.cdws.CommunityStart;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The topic tab's jobs, from the game's start through the panel, against the community server stand-in. */
public class TopicJobsTest extends CommunityStart {
	/**
	 * The panel dialog opened by start, kept for later steps.
	 */
	private Dialog panel;

	/** Starts the game, registers a user through the login path, and opens the panel's topic tab. */
	private void start(String user, int topics) throws Exception {
		startGame();
		// A null user skips registration and leaves the panel logged out.
		if (user != null) {
			boolean[] done = new boolean[1];
			// Waits for the registration callback so the topics below are created only after it
			// has finished.
			LoginManager.registerByUsername(user, "secret1", (ok, u, e) -> done[0] = true);
			await(() -> done[0]);
		}
		for (int i = 1; i <= topics; i++) {
			boolean[] done = new boolean[1];
			// i % 2 + 1 puts odd-numbered topics in category 2 and even ones in category 1. With
			// 17 topics that is 9 and 8.
			TopicApi.createTopic("topic " + i, i % 2 + 1, new ArrayList<byte[]>(), (rq, ok, d, e) -> done[0] = true);
			await(() -> done[0]);
		}
		panel = openPanel();
		((ViewGroup) panel.findViewById(R.id.tab_bar)).getChildAt(1).performClick();
		idle();
	}

	private Object top() {
		return PanelManager.getTabWidget().getTopPage();
	}

	private ListView list() {
		// The cast holds only while a BasePage is on top of the tab.
		return ((com.elmetia.widget.BasePage) top()).getContentView().findViewById(R.id.topic_list);
	}

	private ArrayList<Long> ids(ListView list) {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof BaseListItem) {
				// Entries that are not BaseListItem are skipped, so only model rows give ids.
				ids.add(((Topic) ((BaseListItem) item).getModel()).topicId);
			}
		}
		return ids;
	}

	/** Clicks the row of the latest popup menu that shows title. */
	static void pick(String title) {
		View row = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), title);
		// The title text may sit in a child of the clickable row, so parents are climbed until one
		// has a click listener.
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		idle();
	}

	/** Clicks the button of the latest dialog that shows text. */
	static void press(String text) {
		// The search starts at the decor view, so any button of the latest dialog can match.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
		idle();
	}

	static void pull(View v) {
		// A down at y 0 and an up at y 5000 with no move events between them, a drag far longer
		// than the 800-pixel layout height.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 5000, 0));
	}

	static void layout(View v) {
		// Adapter views create child rows only when measured and laid out. Without this step,
		// getChildAt has no rows to return.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	static int count(ListView list) {
		int n = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Only BaseListItem entries count, the same rule ids and contents use.
			n += list.getAdapter().getItem(i) instanceof BaseListItem ? 1 : 0;
		}
		return n;
	}

	static ArrayList<String> contents(ListView list) {
		ArrayList<String> contents = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof BaseListItem) {
				contents.add(((Topic) ((BaseListItem) item).getModel()).content);
			}
		}
		return contents;
	}

	@Test
	public void topicListShowsToppedTopicsCategoriesPagesAndRefreshes() throws Exception {
		start("lister", 17);
		TopicListController page = (TopicListController) top();
		ListView list = list();
		// The first page holds 15 topics, so the remaining 2 need a second load.
		await(() -> ids(list).size() == 15);
		long newest = ids(list).get(0);
		// Selecting the last row and laying out scrolls to the end, which loads the next page: 15
		// + 2 = 17.
		list.setSelection(list.getCount() - 1);
		layout(list);
		await(() -> ids(list).size() == 17);
		// A set of the 17 ids still has 17 entries, so the second page repeats nothing from the
		// first.
		assertEquals(17, new java.util.HashSet<Long>(ids(list)).size());

		// Marks the newest topic as topped. After the pull the list drops it and shows 15 again,
		// while the topped header appears with an unread count of 1.
		server.setTopicFlags(newest, true, false, null);
		pull(page.getContentView().findViewById(R.id.KT_PULL_TO_REFRESH_VIEW));
		await(() -> ids(list).size() == 15 && !ids(list).contains(newest));
		View topped = page.getContentView().findViewById(R.id.topped_container);
		await(() -> topped.getVisibility() == View.VISIBLE);
		assertEquals("1", ((TextView) page.getContentView().findViewById(R.id.topped_unread_count)).getText().toString());
		((View) topped.getParent()).performClick();
		idle();
		assertTrue(top() instanceof ToppedTopicListController);
		ListView toppedList = list();
		await(() -> toppedList.getAdapter() != null && ids(toppedList).size() == 1);
		assertEquals(newest, (long) ids(toppedList).get(0));

		// Back returns to the same list page object, and having opened the topped list hides its
		// unread badge.
		PanelManager.getTabWidget().onBack(game);
		idle();
		assertTrue(top() == page);
		assertEquals(View.GONE, page.getContentView().findViewById(R.id.topped_unread_count).getVisibility());
		// Tapping the title opens the category menu.
		page.getRootView().findViewById(R.id.elmetia_dialog_title).performClick();
		idle();
		pick("Guides");
		await(() -> ids(list).size() == 8);
		// Guides holds the odd-numbered topics. Topic 17 is topped and out of the list, which
		// leaves the 8 from 15 down to 1, newest first.
		assertEquals("[topic 15, topic 13, topic 11, topic 9, topic 7, topic 5, topic 3, topic 1]", contents(list).toString());
	}

	/** The topic as the server shows it to the logged-in user, or null when it is gone. */
	private Topic detail(long id) throws Exception {
		// Waits on done rather than on the result, so a failed lookup returns null instead of
		// waiting forever.
		Object[] got = new Object[1];
		boolean[] done = new boolean[1];
		TopicApi.getTopicDetail(id, (rq, ok, d, e) -> {
			got[0] = ok ? d : null;
			done[0] = true;
		});
		await(() -> done[0]);
		return (Topic) got[0];
	}

	private View row(ListView list, int position) {
		layout(list);
		// Position is an adapter position. Subtracting the first visible one gives the child
		// index, which is valid only while that row is on screen.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Opens the first topic of the list. */
	private TopicReplyPage openFirstTopic() throws Exception {
		ListView list = list();
		await(() -> ids(list).size() > 0);
		// The header count is the adapter position of the first topic row.
		row(list, list.getHeaderViewsCount()).findViewById(R.id.itemLayout).performClick();
		idle();
		return (TopicReplyPage) top();
	}

	private void reply(long topicId, String text) throws Exception {
		boolean[] done = new boolean[1];
		TopicApi.createReply(text, new ArrayList<byte[]>(), topicId, (rq, ok, d, e) -> done[0] = true);
		await(() -> done[0]);
	}

	@Test
	public void topicDetailShowsRepliesAndTakesLikesFavouritesReportsAndDeletion() throws Exception {
		start("author", 1);
		await(() -> ids(list()).size() == 1);
		long id = ids(list()).get(0);
		// Twelve replies: the page loads 10 first, and scrolling to the end brings the last 2.
		for (int i = 1; i <= 12; i++) {
			reply(id, "reply " + i);
		}
		TopicReplyPage page = openFirstTopic();
		ListView replies = page.getContentView().findViewById(R.id.hw);
		await(() -> replies.getAdapter() != null && count(replies) == 10);
		replies.setSelection(replies.getCount() - 1);
		layout(replies);
		await(() -> count(replies) == 12);

		View header = page.getRootView();
		replies.setSelection(0);
		View topic = row(replies, 0);
		View like = topic.findViewById(R.id.footer), favourite = header.findViewById(1);
		like.performClick();
		// Each toggle is checked both on the button's selected state and on the server's detail
		// flag. Both are awaited because the request is asynchronous.
		await(() -> like.isSelected() && detail(id).liked);
		like.performClick();
		await(() -> !like.isSelected() && !detail(id).liked);
		favourite.performClick();
		await(() -> favourite.isSelected() && detail(id).favorited);
		favourite.performClick();
		await(() -> !favourite.isSelected() && !detail(id).favorited);

		topic.findViewById(R.id.detail_button).performClick();
		idle();
		pick("Report");
		ReportReasonController reasons = (ReportReasonController) top();
		View submit = reasons.getContentView().findViewById(R.id.report_submit);
		submit.performClick();
		idle();
		// Submitting with no reason chosen leaves the reason page on top.
		assertTrue(top() == reasons);
		ListView reasonList = reasons.getContentView().findViewById(R.id.report_reason_list);
		row(reasonList, 1).performClick();
		((android.widget.BaseAdapter) reasonList.getAdapter()).notifyDataSetChanged();
		assertTrue(((android.widget.CheckBox) row(reasonList, 1).findViewById(R.id.report_reason_checkbox)).isChecked());
		submit.performClick();
		await(() -> top() instanceof ReportDoneController);
		assertTrue(detail(id).reported);
		((ReportDoneController) top()).getContentView().findViewById(R.id.report_done_button).performClick();
		idle();

		topic.findViewById(R.id.detail_button).performClick();
		idle();
		pick("Delete");
		press("OK");
		// After deletion, the detail lookup fails and gives null. The list page then comes back
		// empty.
		await(() -> detail(id) == null);
		await(() -> top() instanceof TopicListController && ids(list()).isEmpty());
	}

	/** Answers the image picker the page started with a photo the camera hands back. */
	private void answerPicker() {
		// The page has started the picker activity, which is built from that intent. Its own
		// request for a result is then answered with RESULT_OK and a 40 by 30 red bitmap in the
		// data extra.
		Intent started = shadowOf(game).getNextStartedActivity();
		GetPhotoActivity picker = Robolectric.buildActivity(GetPhotoActivity.class, started).setup().get();
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("data", photo));
		idle();
	}

	@Test
	public void publishesATopicAndARepliesWithTextAndAnImage() throws Exception {
		start("writer", 0);
		TopicListController list = (TopicListController) top();
		list.getContentView().findViewById(R.id.category_button).performClick();
		idle();
		pick("Guides");
		TopicDetailController publish = (TopicDetailController) top();
		View send = publish.getRootView().findViewById(1);
		// Send starts disabled while the content is still empty.
		assertTrue(!send.isEnabled());
		((EditText) publish.getContentView().findViewById(R.id.topic_content)).setText("my guide");
		publish.getContentView().findViewById(R.id.add_image).performClick();
		idle();
		answerPicker();
		await(() -> ((ImageView) publish.getContentView().findViewById(R.id.image_preview)).getDrawable() != null);
		send.performClick();
		// Sending returns to the same list page object, now holding the single new topic.
		await(() -> top() == list && ids(list()).size() == 1);
		long id = ids(list()).get(0);
		assertEquals(1, detail(id).images.size());

		TopicReplyPage page = openFirstTopic();
		page.getContentView().findViewById(R.id.gC).performClick();
		idle();
		ReplyComposePage compose = (ReplyComposePage) top();
		((EditText) compose.getContentView().findViewById(R.id.reply_input)).setText("my reply");
		compose.getContentView().findViewById(R.id.reply_add_image).performClick();
		idle();
		answerPicker();
		await(() -> compose.getContentView().findViewById(R.id.reply_image_container).getVisibility() == View.VISIBLE);
		compose.getRootView().findViewById(1).performClick();
		ListView replies = page.getContentView().findViewById(R.id.hw);
		await(() -> top() == page && count(replies) == 1);
		Reply reply = (Reply) ((BaseListItem) replies.getAdapter().getItem(1)).getModel();
		assertEquals("my reply", reply.content);
		assertEquals(1, reply.images.size());
	}

	private static EditText input(Object page) {
		return ((com.elmetia.page.LifeCyclePage) page).getRootView().findViewById(R.id.elmetia_text_editor_clearable);
	}

	private static ArrayList<String> texts(android.widget.AdapterView<?> list) {
		ArrayList<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			collect(list.getChildAt(i), texts);
		}
		return texts;
	}

	private static void collect(View v, ArrayList<String> texts) {
		// Only visible TextViews with non-empty text are kept. The walk recurses depth first into
		// every ViewGroup.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collect(((ViewGroup) v).getChildAt(i), texts);
		}
	}

	@Test
	public void searchKeepsAndClearsHistoryShowsHotWordsTipsAndPagedResults() throws Exception {
		start("seeker", 16);
		TopicListController list = (TopicListController) top();
		((ViewGroup) list.getRootView().findViewById(R.id.elmetia_message_option_panel)).getChildAt(0).performClick();
		idle();
		SettingsController search = (SettingsController) top();
		// Searching with empty input keeps the search page on top.
		input(search).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertTrue(top() == search);

		input(search).setText("Topic");
		input(search).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		TopicSearchResultController results = (TopicSearchResultController) top();
		ListView found = results.getContentView().findViewById(R.id.topic_list);
		// A search for "Topic" matches the lowercase titles. Results come 15 at a time while the
		// count line reports all 16, and scrolling to the end loads the 16th.
		await(() -> found.getAdapter() != null && count(found) == 15);
		assertEquals("16 results", ((TextView) results.getContentView().findViewById(R.id.search_result_count)).getText().toString());
		found.setSelection(found.getCount() - 1);
		layout(found);
		await(() -> count(found) == 16);

		PanelManager.getTabWidget().onBack(game);
		idle();
		android.widget.GridView hot = search.getContentView().findViewById(R.id.hot_keywords_grid);
		ListView history = search.getContentView().findViewById(R.id.search_history_list);
		// Layout runs inside the await so each poll builds rows from the grid's latest adapter
		// data.
		await(() -> { layout(hot); return texts(hot).contains("topic"); });
		layout(history);
		assertTrue(texts(history).contains("Topic"));
		// Typing a prefix opens a suggestion popup. The wait lasts until that popup offers
		// "topic".
		input(search).setText("to");
		await(() -> find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "topic") != null);
		pick("topic");
		assertTrue(top() instanceof TopicSearchResultController);
		PanelManager.getTabWidget().onBack(game);
		idle();

		search.getContentView().findViewById(R.id.clear_history_button).performClick();
		idle();
		// Clearing history asks for confirmation first, and the saved history is empty only after
		// OK.
		press("OK");
		assertTrue(SearchHistory.getSearchHistory(game).isEmpty());
	}

	@Test
	public void sharingATopicTellsTheServerAndItsRewardReachesTheGame() throws Exception {
		start("sharer", 0);
		Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ArrayList<byte[]> images = new ArrayList<byte[]>();
		images.add(com.lanvotec.util.bitmap.BitmapUtil.bitmapToJpeg(icon));
		boolean[] done = new boolean[1];
		TopicApi.createTopic("share me", 1, images, (rq, ok, d, e) -> done[0] = true);
		await(() -> done[0]);
		pull(((TopicListController) top()).getContentView().findViewById(R.id.KT_PULL_TO_REFRESH_VIEW));
		await(() -> ids(list()).size() == 1);
		long id = ids(list()).get(0);
		// The fourth argument attaches a reward with time 1 and one entry, Gold worth 50, whose
		// icon is the topic's first image entry.
		server.setTopicFlags(id, false, false, new org.json.JSONObject().put("time", 1)
				.put("contents", new org.json.JSONArray().put(new org.json.JSONObject()
						.put("name", "Gold").put("value", 50).put("icon", detail(id).images.get(0)))));

		TopicReplyPage page = openFirstTopic();
		ListView replies = page.getContentView().findViewById(R.id.hw);
		// The page counts as ready once its list carries two header views.
		await(() -> replies.getHeaderViewsCount() == 2);
		((ViewGroup) page.getRootView().findViewById(R.id.elmetia_message_option_panel)).getChildAt(1).performClick();
		idle();
		pick("Stand-in network");
		await(() -> top() instanceof RewardListPage);
		RewardListPage rewards = (RewardListPage) top();
		ListView rewardList = rewards.getContentView().findViewById(R.id.rewards_list);
		layout(rewardList);
		assertTrue(texts(rewardList).contains("Gold"));
		rewards.getContentView().findViewById(R.id.rewards_button).performClick();
		await(() -> top() instanceof WelcomePage);
		// The reward shows up last in the game's list and first in the server's record for the
		// logged-in user.
		assertEquals("Gold", CoreState.getInstance().rewards.get(CoreState.getInstance().rewards.size() - 1).getName());
		assertEquals("Gold", server.rewardsOf(LoginManager.getLoginUser().userId).getJSONObject(0).getString("name"));
	}

	@Test
	public void aRewardWithoutAnIconStillShowsTheTopic() throws Exception {
		start("sharer", 0);
		boolean[] done = new boolean[1];
		TopicApi.createTopic("share me", 1, new ArrayList<byte[]>(), (rq, ok, d, e) -> done[0] = true);
		await(() -> done[0]);
		pull(((TopicListController) top()).getContentView().findViewById(R.id.KT_PULL_TO_REFRESH_VIEW));
		await(() -> ids(list()).size() == 1);
		// The same reward, but with an empty icon. The test passes if the page still reaches two
		// header views.
		server.setTopicFlags(ids(list()).get(0), false, false, new org.json.JSONObject().put("time", 1)
				.put("contents", new org.json.JSONArray().put(new org.json.JSONObject().put("name", "Gold").put("value", 50).put("icon", ""))));

		TopicReplyPage page = openFirstTopic();
		ListView replies = page.getContentView().findViewById(R.id.hw);
		await(() -> replies.getHeaderViewsCount() == 2);
	}

	@Test
	public void theHotPageOpensTheMoreGamesList() throws Exception {
		startGame();
		Dialog panel = openPanel();
		// The view with id 3000 opens the page whose list must show three entries.
		panel.findViewById(3000).performClick();
		idle();
		com.elmetia.topics.FavoriteTopicsController games = (com.elmetia.topics.FavoriteTopicsController) top();
		ListView list = games.getContentView().findViewById(R.id.listView);
		await(() -> list.getAdapter() != null && count(list) == 3);
		layout(list);
		assertTrue(texts(list).containsAll(java.util.Arrays.asList("Game", "Puzzle", "Racing")));
	}
}
