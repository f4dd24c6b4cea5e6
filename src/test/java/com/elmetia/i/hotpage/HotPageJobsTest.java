/*
 * Drives the hot page end to end. It adjusts the seed, restarts the server with it, starts the
 * game and logs in. It then posts two topics through TopicApi, one with text only and one with a
 * small PNG, and opens the panel. The test reads three adapter views of the panel, checks their
 * counts and first models, and clicks an item in each. Topics must open a TopicReplyPage and the
 * player a UserProfilePage, with a back press between clicks so the next list is on screen again.
 */
package com.elmetia.i.hotpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elmetia.CommunityJobs;
import com.elmetia.api.topic.TopicApi;
import com.elmetia.community.FriendModel;
import com.elmetia.community.Topic;
import com.elmetia.core.BaseListItem;
import com.elmetia.profile.UserProfilePage;
import com.elmetia.res.R;
import com.elmetia.topic.TopicReplyPage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

/** The hot page shows the server's topics, images and active players, and opens them. */
public class HotPageJobsTest extends CommunityJobs {

	/**
	 * Unwraps the adapter item at position. Each item is cast to BaseListItem and its model
	 * returned, a Topic or a FriendModel in this test; any other item type throws
	 * ClassCastException.
	 */
	private static Object model(AdapterView<?> list, int position) {
		return ((BaseListItem) list.getAdapter().getItem(position)).getModel();
	}

	@Test
	public void hotPageShowsTopicsImagesAndPlayersAndOpensThem() throws Exception {
		// Without the games switch the shared list shows active players.
		JSONObject seed = seed();
		// The switch is changed before restartServer, so the restarted server serves the altered
		// seed; changing it afterwards would not reach this run.
		seed.getJSONObject("baseinfo").getJSONObject("switches").put("cp_icon", "off");
		restartServer(seed);
		startGame();
		FriendModel me = login();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Builds an 8x8 PNG in memory; its bytes are the single image attached to the second
		// topic.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ArrayList<byte[]> images = new ArrayList<byte[]>();
		images.add(png.toByteArray());
		// A one-element array lets the callbacks increment the counter; each callback bumps it
		// whatever its success flag says.
		final int[] posted = {0};
		TopicApi.createTopic("Words only", 1, null, (request, success, result, error) -> posted[0]++);
		// Waiting between the posts keeps their order on the server fixed: the text topic first,
		// then the one with a picture.
		await(() -> posted[0] == 1);
		TopicApi.createTopic("With a picture", 1, images, (request, success, result, error) -> posted[0]++);
		await(() -> posted[0] == 2);

		Dialog panel = openPanel();
		AdapterView<?> gallery = panel.findViewById(R.id.yp_gallery);
		AdapterView<?> pictures = panel.findViewById(R.id.yp_main_page_horizontal_list_header);
		AdapterView<?> players = panel.findViewById(R.id.yp_horizontal_list);
		// The players list fills asynchronously; only the logged-in user is expected in it, so the
		// wait is for a count of 1.
		await(() -> players.getAdapter() != null && players.getAdapter().getCount() == 1);
		assertEquals("Active players", ((TextView) panel.findViewById(R.id.yp_section_title)).getText().toString());
		assertEquals(me.userId, ((FriendModel) model(players, 0)).userId);
		// The gallery holds both topics, while the pictures list holds only the topic that has an
		// image.
		assertEquals(2, gallery.getAdapter().getCount());
		assertEquals(1, pictures.getAdapter().getCount());

		// A topic opens its detail, from the gallery as from the pictures.
		Topic topic = (Topic) model(gallery, 1);
		// Passing the child at position 1 fires the gallery's item-click listener as a tap on that
		// row would.
		gallery.performItemClick(gallery.getChildAt(1), 1, 0);
		idle();
		assertTrue(topPage() instanceof TopicReplyPage);
		// The detail page loads its content asynchronously, so the topic's text is awaited rather
		// than asserted at once.
		await(() -> find(topPage().getContentView(), topic.content) != null);
		// Pops the detail page so the hot page's lists are the ones on screen for the next click.
		panel.onBackPressed();
		pictures.performItemClick(pictures.getChildAt(0), 0, 0);
		idle();
		await(() -> find(topPage().getContentView(), "With a picture") != null);
		panel.onBackPressed();
		players.performItemClick(players.getChildAt(0), 0, 0);
		idle();
		assertTrue(topPage() instanceof UserProfilePage);
	}
}
