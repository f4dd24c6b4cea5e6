/*
 * Exercises CKUser's user jobs against the test server after startGame: login with a shadowed
 * device id, sending user data, submitting a role, and the game-flow events. Each test waits with
 * await for asynchronous results. It then compares what the game got with what the server recorded
 * and with the USER_ID saved in SPUtil.
 */
package com.ck.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ck.sdk.bean.UserExtraData;
import com.ck.sdk.interfaces.SendUserDataCallBack;
import com.ck.sdk.plugin.CKUser;
import com.ck.sdk.utils.files.SPUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lua.SmsIAPListener;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The user jobs, through the channel's user plugin.
 */
public class UserTest extends GameStart {

	@Test
	public void loginGivesTheGameTheUidAndTokenTheServerMadeForThisDevice() throws Exception {
		startGame();
		// The server's user key below contains this device id, so it must be set before login.
		shadowOf(game.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
		List<LoginResult> logins = new ArrayList<>();
		// The overriding listener keeps the login result for the assertions.
		CKSDK.getInstance().setSDKListener(new SmsIAPListener(game) {
			@Override
			public void onLoginResult(LoginResult result) {
				logins.add(result);
			}
		});
		CKUser.getInstance().login();
		await(() -> !logins.isEmpty());
		// Reads the uid the server made for this device from its users map.
		String uid = server.getUsers().get("1/channel-860000000000001");
		assertEquals(uid, logins.get(0).getUid());
		assertEquals(server.getToken(uid), logins.get(0).getToken());
		assertEquals(uid, SPUtil.getString(game, "USER_ID", null));
	}

	@Test
	public void userDataPutsTheUserOnTheServerAndAnEmptyIdFails() throws Exception {
		startGame();
		List<String> results = new ArrayList<>();
		SendUserDataCallBack callBack = new SendUserDataCallBack() {
			@Override
			public void sendUserDataSuccess() {
				results.add("success");
			}

			@Override
			public void sendUserDataFail(String msg) {
				results.add(msg);
			}
		};
		// The empty id is expected to fail with the message asserted below, ahead of the second
		// call's success.
		CKUser.getInstance().sendUserDataToCkServer(game, "", "Mira", callBack);
		CKUser.getInstance().sendUserDataToCkServer(game, "p-4471", "Mira", callBack);
		await(() -> results.size() == 2);
		assertEquals(Arrays.asList("处理失败,传入的数据为空!", "success"), results);
		// The saved USER_ID is the server's user for the valid id.
		assertEquals(server.getUsers().get("1/p-4471"), SPUtil.getString(game, "USER_ID", null));
	}

	@Test
	public void roleGoesToTheServerAndLevel5ToTheStat() throws Exception {
		startGame();
		UserExtraData role = new UserExtraData();
		role.setCallType(1);
		role.setRoleID("r1");
		role.setRoleLevel("5");
		CKUser.getInstance().submitExtraData(role);
		await(() -> !server.getRoles().isEmpty());
		// The server keeps the role as JSON in which d holds the role id and i the level.
		assertEquals("r1", server.getRoles().get(0).getString("d"));
		assertEquals("5", server.getRoles().get(0).getString("i"));
		// Level 5 is expected to log the stat event event_1.
		assertTrue(ShadowLog.getLogsForTag("stat").stream().anyMatch(log -> log.msg.equals("setEvent event_1")));
	}

	@Test
	public void gameFlowIsStoredAsEventsAndUploaded() throws Exception {
		startGame();
		CKUser user = CKUser.getInstance();
		user.toLevel("3");
		user.getEquipment("sword", 1);
		user.consumeEquipment("sword", 0);
		user.exitLevel("3", true);
		user.toStore();
		user.popupSale("gift");
		user.exitStore();
		// Seven calls leave five stored events, checked by type in this order.
		assertEquals(Arrays.asList(6, 8, 9, 7, 10), types(events()));
		// Moves the main looper's clock five minutes on so delayed work due in that span runs,
		// which here starts the upload.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		await(() -> server.getEvents().size() == 6);
		// The server gets six events: a type 1 event ahead of the five stored above.
		assertEquals(Arrays.asList(1, 6, 8, 9, 7, 10), types(new JSONArray(server.getEvents())));
	}
}
