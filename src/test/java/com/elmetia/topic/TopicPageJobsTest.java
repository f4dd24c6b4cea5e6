/*
 * Exercises the topic pages the way a user touches them, reusing TopicJobsTest's pick, layout and
 * count. Topics are posted straight through TopicApi, each with an 8 by 8 JPEG, and then the panel
 * is opened. List rows are reached through touch events dispatched to the ListView itself. Reports
 * go through a row's menu and the reason page, and the hot page's picture row and topped title are
 * checked after setTopicFlags. The interstitial test restarts the server with a changed seed
 * before the game starts.
 */
package com.elmetia.topic;

import static com.elmetia.topic.TopicJobsTest.count;
import static com.elmetia.topic.TopicJobsTest.layout;
import static com.elmetia.topic.TopicJobsTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.CommunityJobs;
import com.elmetia.api.topic.TopicApi;
import com.elmetia.community.InterstitialInfo;
import com.elmetia.community.Topic;
import com.elmetia.interstial.api.InterstitialApi;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.res.R;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

/** The topic page, the list's rows, reports, the hot page's pictures and the interstitial query, as a user meets them. */
public class TopicPageJobsTest extends CommunityJobs {
	/**
	 * The panel dialog opened by topicTab or by a test.
	 */
	private Dialog panel;

	/** Posts a topic with a picture; returns its id. */
	private static long post(String text) throws Exception {
		ArrayList<byte[]> images = new ArrayList<byte[]>();
		images.add(BitmapUtil.bitmapToJpeg(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		Object[] made = new Object[1];
		TopicApi.createTopic(text, 1, images, (rq, ok, d, e) -> made[0] = d);
		await(() -> made[0] != null);
		// The create callback hands back JSON text, and Topic.parse reads the new id from it.
		return Topic.parse(new JSONObject(made[0].toString())).topicId;
	}

	private static Topic detail(long id) throws Exception {
		Object[] got = new Object[1];
		TopicApi.getTopicDetail(id, (rq, ok, d, e) -> got[0] = d);
		// Waits for a non-null result, so it suits only topics that still exist.
		await(() -> got[0] != null);
		return (Topic) got[0];
	}

	/** Opens the panel's topic tab; returns its list once it shows n topics. */
	private ListView topicTab(int n) throws Exception {
		panel = openPanel();
		((ViewGroup) panel.findViewById(R.id.tab_bar)).getChildAt(1).performClick();
		idle();
		ListView list = topPage().getContentView().findViewById(R.id.topic_list);
		// The wait comes before layout, so rows are built from the full adapter.
		await(() -> list.getAdapter() != null && count(list) == n);
		layout(list);
		return list;
	}

	/** A finger's tap on view, which the list it is in gets. */
	private static void touch(ListView list, View view) {
		Rect r = new Rect();
		view.getDrawingRect(r);
		// The view's bounds are mapped into the list's coordinates. A down and an up 10 ms apart
		// at their centre then go through the list, so the list's own touch handling decides what
		// gets tapped.
		list.offsetDescendantRectToMyCoords(view, r);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
		idle();
	}

	@Test
	public void tappingARowsTextOpensTheTopicShowingItsTextDateRepliesAndButtons() throws Exception {
		startGame();
		login();
		long id = post("Tides at dawn");
		TopicApi.createReply("Lovely", new ArrayList<byte[]>(), id, (rq, ok, d, e) -> {});
		// The reply callback is empty, so completion is seen through the topic's reply count.
		await(() -> detail(id).replyCount == 1);
		ListView list = topicTab(1);
		touch(list, list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.content));
		TopicReplyPage page = (TopicReplyPage) topPage();
		ListView replies = page.getContentView().findViewById(R.id.hw);
		await(() -> replies.getAdapter() != null && count(replies) == 1);
		layout(replies);
		assertTrue(find(replies, "Tides at dawn").isShown());
		assertTrue(find(replies, "Lovely").isShown());
		// A date in 1970 would mean a zero epoch time reached the row.
		assertFalse(((TextView) replies.getChildAt(0).findViewById(R.id.time)).getText().toString().contains("1970"));
		ViewGroup buttons = page.getRootView().findViewById(R.id.elmetia_message_option_panel);
		await(() -> buttons.findViewById(1).isShown() && buttons.getChildAt(1).isShown() && page.getContentView().findViewById(R.id.gC).isShown());
	}

	/** Reports the topic of the row at position as spam through its menu. */
	private void report(ListView list, int position) throws Exception {
		// Position is a child index, which is valid because the list was laid out from the top.
		list.getChildAt(position).findViewById(R.id.picture).performClick();
		idle();
		pick("Report");
		ListView reasons = topPage().getContentView().findViewById(R.id.report_reason_list);
		layout(reasons);
		tap("Spam");
		topPage().getContentView().findViewById(R.id.report_submit).performClick();
		await(() -> topPage() instanceof ReportDoneController);
		topPage().getContentView().findViewById(R.id.report_done_button).performClick();
		idle();
	}

	@Test
	public void aSecondReportWithTheSameReasonIsSent() throws Exception {
		startGame();
		login();
		long first = post("first"), second = post("second");
		ListView list = topicTab(2);
		report(list, list.getHeaderViewsCount());
		// The list is laid out again after returning from the report pages, so the next row is
		// current.
		layout(list);
		report(list, list.getHeaderViewsCount() + 1);
		assertTrue(detail(first).reported && detail(second).reported);
	}

	@Test
	public void theHotPagesPictureRowDrawsThePictureAndTheToppedHeaderItsTitle() throws Exception {
		startGame();
		login();
		// The text has two lines. Only the first one, "Harbour lights", is expected as the topped
		// title.
		server.setTopicFlags(post("Harbour lights\nseen from the pier"), true, false, null);
		panel = openPanel();
		AdapterView<?> pictures = panel.findViewById(R.id.yp_main_page_horizontal_list_header);
		await(() -> pictures.getAdapter() != null && pictures.getAdapter().getCount() == 1);
		// Layout runs on each poll so the row is rebuilt until its cover holds a BitmapDrawable.
		await(() -> {
			layout(pictures);
			return ((ImageView) pictures.getChildAt(0).findViewById(R.id.COVER)).getDrawable() instanceof BitmapDrawable;
		});
		((ViewGroup) panel.findViewById(R.id.tab_bar)).getChildAt(1).performClick();
		idle();
		TextView title = topPage().getContentView().findViewById(R.id.topped_title);
		await(() -> title.isShown());
		assertEquals("Harbour lights", title.getText().toString());
	}

	@Test
	public void theInterstitialQueryKeepsItsIdPictureAndLinkForTheShowReport() throws Exception {
		JSONObject seed = seed();
		seed.getJSONArray("interstitials").getJSONObject(0).put("image_url", "ad.png").put("action_url", "store");
		// The first seeded interstitial gets an image and a link, and the server restarts on that
		// seed before the game starts, so the query can return them.
		restartServer(seed);
		startGame();
		InterstitialInfo[] info = new InterstitialInfo[1];
		InterstitialApi.queryInterstitial("start", (rq, ok, d, e) -> info[0] = (InterstitialInfo) d);
		await(() -> info[0] != null);
		assertEquals("ad.png store", info[0].imageUrl + " " + info[0].actionUrl);
		Object[] shown = new Object[1];
		// Either the result or the error is kept, so the wait ends both ways, and the assertion
		// then reads the show count.
		InterstitialApi.showInterstitial(info[0].id, "start", (rq, ok, d, e) -> shown[0] = ok ? d : e);
		await(() -> shown[0] != null);
		assertEquals(1, new JSONObject(shown[0].toString()).optInt("shows"));
	}
}
