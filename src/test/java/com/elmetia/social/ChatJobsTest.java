/*
 * Runs the chat through the game's UI under Robolectric. chatWithBob prepares the shared state: it
 * registers two users, sends bob's messages to alice through KTChat, logs alice in, opens the chat
 * tab and clicks bob's session, then returns the ChatController's message list. The tests type,
 * pick emoji, answer the photo activity, record and play voice, stop and restart the server, block
 * bob and open image previews. Helpers lay lists out so their rows exist, pick items from the
 * latest popup and read the bitmap an ImageView shows. The guild chat test opens KTChatGroupDialog
 * from AppActivity, and noGuild clears its static game code after each test.
 */
package com.elmetia.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatGroupDialog;
import com.elmetia.chat.KTChatGroupManager;
import com.elmetia.chat.KTChatMedia;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatUser;
import com.elmetia.chat.chatpanel.ChatController;
import com.elmetia.chat.chatpanel.SessionListPage;
import com.elmetia.community.FriendModel;
import com.elmetia.community.ValueHolder;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.ServerConfig;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.login.LoginManager;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.R;
import com.elmetia.res.Res;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observer;

import org.cocos2dx.lua.AppActivity;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The chat (a 1:1 chat from the chat tab, the guild chat over the game) and its image previews. */
public class ChatJobsTest extends SocialStart {

	@After
	public void noGuild() {
		// The guild chat's game code stays for the app's life; each test starts without one.
		KTChatGroupManager.mGameCode = null;
	}

	/**
	 * Requires both a login status of 1 and a current chat user matching userId, so a chat session
	 * still held by another user does not end the wait.
	 */
	private static boolean chatLoggedIn(String userId) {
		return KTChat.loginStatus(null) == 1 && userId.equals(KTChat.currentLoginUser(null).userId);
	}

	private static View top(int id) {
		// Resolves the id in the content view of the panel's current top page on each call, so it
		// follows page changes.
		return PanelManager.getTabWidget().getTopPage().getContentView().findViewById(id);
	}

	private static View row(ListView list, int i) {
		// Lists get no layout in tests; measuring at 480x4000 and laying out creates the row
		// views. The child index adds the header count and subtracts the first visible position:
		// with one header and first position 0, row 2 is child 3.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	private static ListView listIn(View view) {
		// Depth-first search that returns the first ListView found, or null when the tree has
		// none.
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = listIn(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	/** The chat page's message i. */
	private static KTChatMessage message(ListView list, int i) {
		// Chat rows wrap the message in a ValueHolder, itself the model of the BaseListItem.
		return (KTChatMessage) ((ValueHolder) ((BaseListItem) list.getAdapter().getItem(i)).getModel()).getValue();
	}

	private static KTChatMessage last(ListView list) {
		// Reads the last adapter item; on an empty adapter the index is -1.
		return message(list, list.getAdapter().getCount() - 1);
	}

	/** Picks the item of the latest popup menu with that title. */
	private static void menuItem(String title) {
		// The first child of the latest popup window's content holds the menu rows; each row's
		// name view is compared with title, and every row that matches is clicked, not only the
		// first.
		ViewGroup menu = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
		for (int i = 0; i < menu.getChildCount(); i++) {
			TextView name = menu.getChildAt(i).findViewById(R.id.elmetia_popup_item_name);
			if (name != null && title.equals(name.getText().toString())) {
				menu.getChildAt(i).performClick();
			}
		}
		idle();
	}

	private static Bitmap image() {
		// A blank 40x30 bitmap; the width 40 is what later asserts check to recognise this image.
		return Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
	}

	/** Answers the photo activity the game started, as the gallery or the camera would. */
	private void answerPhoto(int result, Intent data) {
		// Requires that the game has just started an activity; building GetPhotoActivity from that
		// intent and feeding its own result request the given result and data imitates the gallery
		// or camera returning.
		Intent started = shadowOf(game).getNextStartedActivity();
		GetPhotoActivity photo = Robolectric.buildActivity(GetPhotoActivity.class, started).setup().get();
		ShadowActivity.IntentForResult request = shadowOf(photo).getNextStartedActivityForResult();
		shadowOf(photo).receiveResult(request.intent, result, data);
	}

	/** Bob, who writes to alice. */
	private FriendModel bob;

	/** Bob writes to alice, hi then more; alice opens the chat with him from the chat tab. Its message list. */
	private ListView chatWithBob(KTChatMessage... more) throws Exception {
		startGame();
		String alice = register("alice").userId;
		bob = register("bob");
		await(() -> chatLoggedIn(bob.userId));
		KTChatMessage hi = new KTChatMessage();
		hi.type = 3;
		hi.text = "hi alice";
		ArrayList<KTChatMessage> sent = new ArrayList<KTChatMessage>(Arrays.asList(more));
		// hi is placed ahead of the extra messages, so it is always message 0 of the chat.
		sent.add(0, hi);
		for (KTChatMessage message : sent) {
			// Each message is addressed to alice by userId and sent while bob is the chat user.
			message.receiver = new KTChatUser();
			((KTChatUser) message.receiver).userId = alice;
			KTChat.sendMessage(AppContext.getContext(), message);
			// Each send is awaited until a message id is set, before the next one goes out.
			await(() -> message.messageId != null);
		}
		login("alice");
		await(() -> chatLoggedIn(alice));
		openPanel();
		// Selecting tab 1005 leads to the SessionListPage asserted next.
		PanelManager.selectTab(1005);
		idle();
		assertTrue(PanelManager.getTabWidget().getTopPage() instanceof SessionListPage);
		ListView sessions = listIn(PanelManager.getTabWidget().getTopPage().getContentView());
		// Bob's messages show as the single session in alice's list.
		await(() -> sessions.getAdapter() != null && sessions.getAdapter().getCount() == 1);
		row(sessions, 0).performClick();
		idle();
		assertTrue(PanelManager.getTabWidget().getTopPage() instanceof ChatController);
		ListView messages = (ListView) top(Res.IdRes.messageList);
		// The chat has loaded once it holds every sent message, hi included.
		await(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == sent.size());
		assertEquals("hi alice", message(messages, 0).text);
		// Marks external storage mounted before returning, ahead of the media steps the tests
		// take.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return messages;
	}

	private static void touch(View view, int action) {
		// A touch at (5, 5) with times 0, followed by idle so its handlers run.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
		idle();
	}

	@Test
	public void oneToOneChat() throws Exception {
		ListView messages = chatWithBob();

		// Text: nothing to send while the input is empty.
		EditText input = (EditText) top(Res.IdRes.inputEditText);
		input.setText("");
		assertEquals(View.GONE, top(Res.IdRes.sendButton).getVisibility());
		input.setText("hello bob");
		top(Res.IdRes.sendButton).performClick();
		// Waits until the new message is the second row and its status is 2.
		await(() -> messages.getAdapter().getCount() == 2 && last(messages).status == 2);
		assertEquals("hello bob", last(messages).text);

		// An emoji from the emoji panel.
		top(Res.IdRes.emojiButton).performClick();
		ViewGroup pager = (ViewGroup) top(Res.IdRes.emojiPager);
		// The pager's first child may not be a GridView, so the grid is taken at index 0 or 1.
		GridView emojis = (GridView) pager.getChildAt(pager.getChildAt(0) instanceof GridView ? 0 : 1);
		// Lays the grid out at 480x200 so its item click resolves.
		emojis.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		emojis.layout(0, 0, 480, 200);
		emojis.performItemClick(null, 0, 0);
		assertTrue(input.getText().length() > 0);
		// The panel stays open for the next pick.
		assertEquals(View.VISIBLE, top(Res.IdRes.emojiPanel).getVisibility());
		top(Res.IdRes.sendButton).performClick();
		await(() -> messages.getAdapter().getCount() == 3 && last(messages).status == 2);

		// An image from the gallery.
		File file = new File(game.getCacheDir(), "pick.png");
		FileOutputStream out = new FileOutputStream(file);
		image().compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		top(Res.IdRes.moreButton).performClick();
		top(Res.IdRes.photoButton).performClick();
		answerPhoto(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		await(() -> messages.getAdapter().getCount() == 4 && last(messages).status == 2);
		// The picked image arrives as a type 2 message.
		assertEquals(2, last(messages).type);

		// A voice message, held for over a second, then played.
		top(Res.IdRes.keyboardSwitchButton).performClick();
		View talk = top(Res.IdRes.talkButton);
		touch(talk, MotionEvent.ACTION_DOWN);
		Thread.sleep(1100);
		touch(talk, MotionEvent.ACTION_UP);
		await(() -> messages.getAdapter().getCount() == 5 && last(messages).status == 2);
		KTChatMessage voice = last(messages);
		assertEquals(1, voice.type);
		// Registers media info for the voice file's path, 1500 ms long with no preparation delay,
		// so the shadow player has a source to play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.media.path), new ShadowMediaPlayer.MediaInfo(1500, 0));
		ArrayList<String> plays = new ArrayList<String>();
		Observer player = (o, n) -> plays.add(((Notification) n).name);
		NotificationCenter.addObserver(player, "kt.chat.message.play.started");
		NotificationCenter.addObserver(player, "kt.chat.message.play.stopped");
		row(messages, 4).findViewById(R.id.messageBubble).performClick();
		await(() -> plays.contains("kt.chat.message.play.started"));
		// Advancing the main looper 2 seconds passes the 1500 ms length, so playback ends and the
		// stopped notification follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(plays.contains("kt.chat.message.play.stopped"));
		NotificationCenter.unregisterObserver(player);

		// With the server away a message fails: resent once it is back, then another deleted.
		int port = Uri.parse(ServerConfig.baseUrl).getPort();
		server.stop();
		input.setText("are you there?");
		top(Res.IdRes.sendButton).performClick();
		// Status 4 is what the failed send shows while the server is down.
		await(() -> last(messages).status == 4);
		server.start(port);
		// Row 5 is the failed message; its failed icon opens the popup with Resend and Delete.
		row(messages, 5).findViewById(R.id.sendFailedIcon).performClick();
		idle();
		menuItem("Resend");
		// Resending keeps the count at 6, with the message now at status 2.
		await(() -> messages.getAdapter().getCount() == 6 && last(messages).status == 2);
		assertEquals("are you there?", last(messages).text);
		server.stop();
		input.setText("gone");
		top(Res.IdRes.sendButton).performClick();
		await(() -> last(messages).status == 4);
		server.start(port);
		row(messages, 6).findViewById(R.id.sendFailedIcon).performClick();
		idle();
		menuItem("Delete");
		// Deleting the failed seventh message brings the count back to 6.
		assertEquals(6, messages.getAdapter().getCount());

		// Bob blocked from the chat's menu, once confirmed.
		View header = ((LifeCyclePage) PanelManager.getTabWidget().getTopPage()).getRootView();
		((ViewGroup) header.findViewById(R.id.elmetia_message_option_panel)).getChildAt(0).performClick();
		idle();
		menuItem("Block");
		ShadowDialog.getLatestDialog().findViewById(R.id.lanvotec_dialog_positive_button).performClick();
		// The sender of message 0 is bob, so his block shows there.
		await(() -> ((KTChatUser) message(messages, 0).sender).isBlocked);
	}

	@Test
	public void groupChatOverTheGame() throws Exception {
		startGame();
		// Logged out, the guild chat tells it is unavailable.
		AppActivity.openGroupChat(0, "guild1");
		idle();
		Dialog group = ShadowDialog.getLatestDialog();
		assertTrue(group instanceof KTChatGroupDialog && group.isShowing());
		// The guild chat's page is reached through KTChatGroupManager, not the panel's tab widget.
		ChatController page = (ChatController) KTChatGroupManager.getInstance().getTopPage();
		TextView tip = page.getContentView().findViewById(Res.IdRes.errorTip);
		assertEquals(game.getString(Res.ResString.groupChatUnavailable), tip.getText().toString());
		group.findViewById(Res.IdRes.close_button).performClick();
		idle();
		assertFalse(group.isShowing());

		String alice = register("alice").userId;
		await(() -> chatLoggedIn(alice));
		AppActivity.openGroupChat(0, "guild1");
		// A second tap before the window shows opens no second one.
		AppActivity.openGroupChat(0, "guild1");
		idle();
		// Only one dialog is showing after the two calls.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
		Dialog chat = ShadowDialog.getLatestDialog();
		View content = KTChatGroupManager.getInstance().getTopPage().getContentView();
		// The input layout becomes visible only once the guild chat is ready for input.
		await(() -> content.findViewById(Res.IdRes.inputLayout).getVisibility() == View.VISIBLE);
		((EditText) content.findViewById(Res.IdRes.inputEditText)).setText("hello guild");
		content.findViewById(Res.IdRes.sendButton).performClick();
		ListView messages = content.findViewById(Res.IdRes.messageList);
		await(() -> messages.getAdapter() != null && last(messages).status == 2);
		assertEquals("hello guild", last(messages).text);
		chat.findViewById(Res.IdRes.close_button).performClick();
		idle();
		assertFalse(chat.isShowing());
	}

	private static Bitmap shown(Dialog dialog) {
		return shown((ImageView) dialog.findViewById(Res.IdRes.preview_image));
	}

	private static Bitmap shown(ImageView view) {
		Drawable image = view.getDrawable();
		// Null while no bitmap is set, which the awaits below rely on.
		return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
	}

	@Test
	public void previewsShowTheImage() throws Exception {
		ListView messages = chatWithBob();
		Dialog panel = ShadowDialog.getLatestDialog();
		top(Res.IdRes.moreButton).performClick();
		// The camera cancelled: nothing to show or send.
		top(Res.IdRes.cameraButton).performClick();
		// The camera returns RESULT_CANCELED with no data.
		answerPhoto(Activity.RESULT_CANCELED, null);
		idle();
		// The latest dialog is still the panel and the list still holds only hi, so no preview
		// opened and nothing was sent.
		assertTrue(ShadowDialog.getLatestDialog() == panel && messages.getAdapter().getCount() == 1);
		// A photo taken: it is shown, then sent.
		top(Res.IdRes.cameraButton).performClick();
		// Returns the bitmap under the "data" extra, as the camera returns its thumbnail.
		answerPhoto(Activity.RESULT_OK, new Intent().putExtra("data", image()));
		// A new dialog appears showing the photo; its width of 40 marks it as image().
		await(() -> ShadowDialog.getLatestDialog() != panel && shown(ShadowDialog.getLatestDialog()) != null);
		assertEquals(40, shown(ShadowDialog.getLatestDialog()).getWidth());
		await(() -> messages.getAdapter().getCount() == 2 && last(messages).status == 2);
		// The sent image opens full screen.
		Dialog picked = ShadowDialog.getLatestDialog();
		row(messages, 1).findViewById(R.id.messageBubble).performClick();
		await(() -> ShadowDialog.getLatestDialog() != picked && shown(ShadowDialog.getLatestDialog()) != null);
		assertEquals(40, shown(ShadowDialog.getLatestDialog()).getWidth());
	}

	/** A message of bob's with a file: an image (type 2) or a voice (type 1). */
	private static KTChatMessage withFile(int type, byte[] data) throws Exception {
		KTChatMessage message = new KTChatMessage();
		message.type = type;
		message.media = new KTChatMedia();
		// The file goes in the cache as "bob" plus the type, such as bob2 for an image.
		message.media.path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bob" + type).getPath();
		// A duration of 1500 matches the media info registered before playing.
		message.media.duration = 1500;
		FileOutputStream out = new FileOutputStream(message.media.path);
		out.write(data);
		out.close();
		return message;
	}

	@Test
	public void receivedImageAndVoice() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image().compress(Bitmap.CompressFormat.PNG, 100, png);
		// After hi, bob's image is row 1 and his voice row 2.
		ListView messages = chatWithBob(withFile(2, png.toByteArray()), withFile(1, new byte[100]));
		// Bob's image shows in the chat, and full size once tapped.
		await(() -> shown((ImageView) row(messages, 1).findViewById(R.id.messageImage)) != null
				&& shown((ImageView) row(messages, 1).findViewById(R.id.messageImage)).getWidth() == 40);
		Dialog panel = ShadowDialog.getLatestDialog();
		row(messages, 1).findViewById(R.id.messageBubble).performClick();
		await(() -> ShadowDialog.getLatestDialog() != panel && shown(ShadowDialog.getLatestDialog()) != null);
		assertEquals(40, shown(ShadowDialog.getLatestDialog()).getWidth());
		// His voice message plays once tapped.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(message(messages, 2).media.path), new ShadowMediaPlayer.MediaInfo(1500, 0));
		ArrayList<String> plays = new ArrayList<String>();
		Observer player = (o, n) -> plays.add(((Notification) n).name);
		NotificationCenter.addObserver(player, "kt.chat.message.play.started");
		row(messages, 2).findViewById(R.id.messageBubble).performClick();
		await(() -> plays.contains("kt.chat.message.play.started"));
		NotificationCenter.unregisterObserver(player);
	}

	/** Previews swiped away one after the other, alice's image then bob's: the chat stays live for bob's next text. */
	@Test
	public void closedPreviewsHandTheChatBack() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image().compress(Bitmap.CompressFormat.PNG, 100, png);
		ListView messages = chatWithBob(withFile(2, png.toByteArray()));
		File file = new File(game.getCacheDir(), "pick.png");
		Files.write(file.toPath(), png.toByteArray());
		top(Res.IdRes.moreButton).performClick();
		top(Res.IdRes.photoButton).performClick();
		answerPhoto(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		await(() -> messages.getAdapter().getCount() == 3 && last(messages).status == 2
				&& shown((ImageView) row(messages, 1).findViewById(R.id.messageImage)) != null);
		// Opens and closes the preview of row 2, alice's image, then row 1, bob's.
		for (int i : new int[] { 2, 1 }) {
			Dialog before = ShadowDialog.getLatestDialog();
			row(messages, i).findViewById(R.id.messageBubble).performClick();
			await(() -> ShadowDialog.getLatestDialog() != before && shown(ShadowDialog.getLatestDialog()) != null);
			Dialog preview = ShadowDialog.getLatestDialog();
			View image = preview.findViewById(Res.IdRes.preview_image);
			image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
			// A drag from y 5 down to y 900 swipes the preview away.
			image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 900, 0));
			image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 900, 0));
			await(() -> !preview.isShowing());
		}
		String alice = LoginManager.getLoginUser().userId;
		// Bob sends over HTTP with his token, outside the app, so the text reaches alice's chat
		// only through its polling.
		new URL(ServerConfig.baseUrl + "chat/message/send?type=3&text=later&receiver_id=" + alice + "&user_token=" + bob.userToken).openStream().close();
		// The chat asks the server for new messages every few seconds.
		await(() -> {
			// Each check advances the main looper by one second, letting the polling run before
			// the last message is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return "later".equals(last(messages).text);
		});
	}
}
