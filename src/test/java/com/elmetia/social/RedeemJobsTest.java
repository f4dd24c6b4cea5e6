/*
 * Drives the redeem code dialog from the game's entry point. An unknown code ends in a toast,
 * while a known one lists its single reward. Because no user is logged in, the reward waits until
 * the login prompt is tapped and a user registers. The test then checks both the game's reward
 * list and the server's record for that user.
 */
package com.elmetia.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.community.FriendModel;
import com.elmetia.core.CoreState;
import com.elmetia.open.KTRewardItem;
import com.elmetia.res.Res.IdRes;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The game's redeem code dialog. */
public class RedeemJobsTest extends SocialStart {

	@Test
	public void aCodeIsCheckedListedRedeemedAndHandedToTheGame() throws Exception {
		startGame();
		// The shared reward list is emptied first, so the later size check of 1 counts only this
		// redeem.
		CoreState.getInstance().rewards.clear();
		AppActivity.openRedeem();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText code = dialog.findViewById(IdRes.redeemCodeInput);
		View submit = dialog.findViewById(IdRes.redeemSubmit);
		// Nothing has been typed yet, so submit is expected to start disabled.
		assertFalse(submit.isEnabled());

		code.setText("NOSUCHCODE");
		submit.performClick();
		await(() -> "no such redeem code".equals(ShadowToast.getTextOfLatestToast()));

		code.setText("WELCOME");
		submit.performClick();
		await(() -> dialog.findViewById(IdRes.rewardList) != null);
		ListView list = dialog.findViewById(IdRes.rewardList);
		assertEquals(1, list.getAdapter().getCount());
		// Logged out: the rewards wait for a login from the prompt.
		TextView prompt = dialog.findViewById(IdRes.loginTitle);
		prompt.performClick();
		idle();
		// Registering ends logged in, and that login is what releases the waiting reward to the
		// game's list.
		FriendModel me = register("alice");
		await(() -> CoreState.getInstance().rewards.size() == 1);
		KTRewardItem coins = CoreState.getInstance().rewards.get(0);
		assertEquals("Coins 100", coins.getName() + " " + coins.getValue());
		assertEquals(1, server.rewardsOf(me.userId).length());
	}
}
