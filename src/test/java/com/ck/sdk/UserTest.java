package com.ck.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ck.sdk.bean.UserExtraData;
import com.ck.sdk.interfaces.SendUserDataCallBack;
import com.ck.sdk.plugin.CKUser;
import com.ck.sdk.utils.files.SPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The user jobs, which the app has no user plugin for: CKUser takes its own way without one.
 */
public class UserTest extends GameStart {

	@Test
	public void loginUsesTheDeviceAndUserDataGoesToTheTestDialog() throws Exception {
		startGame();
		shadowOf(game.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
		CKUser.getInstance().login();
		assertEquals("860000000000001", SPUtil.getString(game, "USER_ID", null));

		List<String> results = new ArrayList<>();
		CKUser.getInstance().sendUserDataToCkServer(game, "u1", "Ann", new SendUserDataCallBack() {
			@Override
			public void sendUserDataSuccess() {
				results.add("success");
			}

			@Override
			public void sendUserDataFail(String msg) {
				results.add(msg);
			}
		});
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("模拟发送失败"), results);
		assertEquals("860000000000001", SPUtil.getString(game, "USER_ID", null));
	}

	@Test
	public void gameFlowHooksOnlyToast() throws Exception {
		startGame();
		int toasts = ShadowToast.shownToastCount();
		CKUser user = CKUser.getInstance();
		user.toLevel("3");
		user.getEquipment("sword", 1);
		user.consumeEquipment("sword", 0);
		user.popupSale("gift");
		user.exitLevel("3", true);
		user.toMainView();
		user.exitMainView();
		user.toSettlement();
		user.exitSettlement();
		user.toStore();
		user.exitStore();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toasts + 11, ShadowToast.shownToastCount());
		assertEquals("退出商城", ShadowToast.getTextOfLatestToast());
		assertEquals(0, events().length());
		assertTrue(adBroadcasts().isEmpty());
	}

	@Test
	public void roleDataIsNotSent() throws Exception {
		startGame();
		UserExtraData role = new UserExtraData();
		role.setCallType(1);
		role.setRoleID("r1");
		role.setRoleLevel("5");
		CKUser.getInstance().submitExtraData(role);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.getRoles().isEmpty());
	}
}
