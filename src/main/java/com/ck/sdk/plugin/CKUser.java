package com.ck.sdk.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.ck.sdk.CKSDK;
import com.ck.sdk.InitResult;
import com.ck.sdk.LoginResult;
import com.ck.sdk.PluginFactory;
import com.ck.sdk.bean.RequestBean;
import com.ck.sdk.bean.UserExtraData;
import com.ck.sdk.database.CkEventTool;
import com.ck.sdk.interfaces.ExitIAPListener;
import com.ck.sdk.interfaces.GameMsgListener;
import com.ck.sdk.interfaces.IUser;
import com.ck.sdk.interfaces.SendUserDataCallBack;
import com.ck.sdk.utils.DeviceUtil;
import com.ck.sdk.utils.LogUtil;
import com.ck.sdk.utils.files.SPUtil;
import com.ck.sdk.utils.net.HttpAsyncTask;
import com.ck.sdk.utils.net.RequestParamUtil;
import com.ck.sdk.utils.net.SubmitExtraDataUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CKUser {
	private final static String TAG = "CKUser";
	public static final String USERFIRSTSTARTTIME = "userFirstStartTime";
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static CKUser instance;
	public static int ASYNACTION_TYPE0 = 0;

	private GameMsgListener gameMsgListener;

	private IUser userPlugin;

	/**当前center的视图状态**/
	private int viewState = -1;
	/**
	 * Set by both toLevel overloads and subtracted in exitLevel; toLevel at 1000 ms then exitLevel
	 * at 61000 ms gives a stay of 60000 ms, while exitLevel with no earlier toLevel subtracts 0.
	 */
	private long toLevelTime;
	/**
	 * Only the one-argument toLevel sets this, and no exit call clears it, so events keep the last
	 * level entered.
	 */
	private String level_id;

	private CKUser() {

	}
	public static CKUser getInstance() {
		if(instance == null) {
			instance = new CKUser();
		}
		return instance;
	}

	/**
	 * Simulated path of sendUserDataToCkServer, run on the UI thread; each button reports through
	 * whichever callback the field holds when it is pressed.
	 */
	final void sendUserResultTest() {
		new AlertDialog.Builder(CKSDK.getInstance().getContext()).setMessage("点击\"成功测试\"，会收到发送用户信息成功回调;" +
				"点击\"失败测试\"，会收到发送用户信息回调").
			setNegativeButton("成功测试", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendUserDataCallBack.sendUserDataSuccess();	
					}
			}).setPositiveButton("失败测试", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendUserDataCallBack.sendUserDataFail("模拟发送失败");
				}
			}).create().show();
	}
	private void showTip() {
		Toast.makeText(CKSDK.getInstance().getContext(), "模拟功能实现,默认使用cp退出", Toast.LENGTH_SHORT).show();
	}
	/**
	 * 短消息
	 * @param msg
	 */
	private void toastMsg(final String msg) {
		// Posting to the UI thread lets callers on any thread show a toast.
		CKSDK.getInstance().getContext().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(CKSDK.getInstance().getContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**1.异步执行某些动作**/
	public void asyncAction(String msg, int type) {
		LogUtil.iT(TAG, "asyncAction called ");
		if(userPlugin != null) {
			userPlugin.asyncAction(msg, type);
		}
	}

	/**2.cp服务器消耗道具时**/
	public void consumeEquipment(String equipmentId, int price) {
		LogUtil.iT(TAG, "consumeEquipment called ");
		// Without a plugin only a toast appears; with one, the event carries the current viewState
		// and last level_id.
		if(userPlugin == null) toastMsg("使用道具,id=" + equipmentId);
		else CkEventTool.consumeEquipment(equipmentId, price,viewState, level_id);
	}

	/**3.SDK退出**/
	public void exit(final ExitIAPListener exitIAPListener) {
		LogUtil.iT(TAG, "exit called ");
		// Without a plugin the tip is shown and showExit hands exiting back to the game; closeAA
		// below runs on the caller's thread, outside this runnable.
		CKSDK.getInstance().getContext().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(userPlugin == null) {
					showTip();
					exitIAPListener.showExit();
				}else {
					userPlugin.exit(exitIAPListener);
				}

			}
		});
		CKAd.getInstance().closeAA(1, 11);
	}
	/**4.退出关卡**/
	@Deprecated
	public void exitLevel(int type, String level_id, boolean isWin) {
		LogUtil.iT(TAG, "exitLevel called ");
		// This deprecated overload leaves level_id untouched and reports nothing to CkEventTool.
		viewState = -1;
		if(userPlugin == null) toastMsg("退出关卡");
		else {
			long staylevelTime = System.currentTimeMillis() - toLevelTime;
			CKAd.getInstance().loadAd(2, 2);
			CKAd.getInstance().closeAA(1, 2);
		}
	}

	/**4.退出关卡**/
	public void exitLevel(String level_id, boolean isWin) {
		LogUtil.iT(TAG, "exitLevel called ");
		// viewState is reset before the branch, so later equipment events report -1 even in
		// simulated mode.
		viewState = -1;
		if(userPlugin == null) toastMsg("退出关卡");
		else {
			long staylevelTime = System.currentTimeMillis() - toLevelTime;
			CkEventTool.exitLevel(level_id, isWin, staylevelTime);
			CKAd.getInstance().loadAd(2, 2);
			CKAd.getInstance().closeAA(1, 2);
		}
	}

	/**5.退出主界面**/
	public void exitMainView() {
		LogUtil.iT(TAG, "exitMainView called ");
		viewState = -1;
		if(userPlugin == null) toastMsg("退出主界面");
		else {
			CKAd.getInstance().closeAA(1, 10);
		}
	}

	/**6.退出结算页**/
	public void exitSettlement() {
		LogUtil.iT(TAG, "exitSettlement called ");
		viewState = -1;
		if(userPlugin == null) toastMsg("退出结算页");
		else {
			CKAd.getInstance().closeAA(1, 5);
		}
	}

	/**7.退出商城**/
	public void exitStore() {
		LogUtil.iT(TAG, "exitStore called ");
		viewState = -1;
		if(userPlugin == null) toastMsg("退出商城");
		else {
			CKAd.getInstance().loadAd(2, 1);
			CKAd.getInstance().closeAA(1, 1);
		}
	}

	/**8.cp服务器获得道具时**/
	public void getEquipment(String equipmentId, int price) {
		LogUtil.iT(TAG, "getEquipment called ");
		if(userPlugin == null) toastMsg("获得道具,id=" + equipmentId);
		else CkEventTool.getEquipment(equipmentId, price,viewState);
	}

	/**13.获得gameMsgListener**/
	public GameMsgListener getGameMsgListener() {
		return gameMsgListener;
	}

	/**9.渠道初始化**/
	public void init() {
		/*初始第一次调用时间*/
		if(SPUtil.getLong(CKSDK.getInstance().getContext(), USERFIRSTSTARTTIME, -1l) < 0) {
			SPUtil.setLong(CKSDK.getInstance().getContext(), USERFIRSTSTARTTIME, System.currentTimeMillis());
		}
		CKSDK.getInstance().getContext().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Plugin lookup happens on the UI thread; only the no-plugin branch reports
				// onInitResult here.
				userPlugin = (IUser)PluginFactory.getInstance().initPlugin(1);
				//至此sdk初始化完成
				if(userPlugin == null) {
					CKSDK.getInstance().onInitResult(new InitResult());	
					Toast.makeText(CKSDK.getInstance().getContext(), "模拟功能实现,初始化成功", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**10.是否可以登录到cp**/
	public boolean isLoinToCp() {
		// getBoolean yields a Boolean that may be null; null is mapped to false so the return does
		// not unbox null.
		return CKSDK.getInstance().getSDKParams().getBoolean("LoginToCp") == null ? false
				: CKSDK.getInstance().getSDKParams().getBoolean("LoginToCp");
	}

	/**11.sdk是否支持音乐开关**/
	public boolean isMusicEnabled() {
		return userPlugin == null ? false : userPlugin.isMusicEnabled();
	}

	/**12.sdk是否支持登出**/
	public boolean isSupportLogout() {
		return userPlugin == null ? false : userPlugin.isSupportLogout();
	}

	/**14.登录**/
	public void login() {
		LogUtil.iT(TAG, "login called; userPlugin==" + userPlugin);
		CKSDK.getInstance().getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(userPlugin == null) {
					// Simulated login saves the DeviceUtil.getIMEI value as USER_ID and builds the
					// LoginResult from it, the current channel and the app ID as strings.
					SPUtil.setString(CKSDK.getInstance().getContext(), "USER_ID",DeviceUtil.getIMEI(CKSDK.getInstance().getContext()));
					LoginResult loginResult = new LoginResult(DeviceUtil.getIMEI(CKSDK.getInstance().getContext()),
							new StringBuilder(String.valueOf(CKSDK.getInstance().getCurrChannel())).toString(),
							DeviceUtil.getIMEI(CKSDK.getInstance().getContext()), new StringBuilder(String.valueOf(CKSDK.getInstance().getCKAppID())).toString());

					CKSDK.getInstance().onLoginResult(loginResult);
					Toast.makeText(CKSDK.getInstance().getContext(), "模拟功能实现,登陆成功", Toast.LENGTH_SHORT).show();
				}else {
					userPlugin.login();
				}
			}
		});
	}
	/**14.登录**/
	public void login(final String tempCustomData) {
		LogUtil.iT(TAG, "login called ");
		// No fallback: without a plugin this call does nothing and no login result is produced.
		if(userPlugin != null) {
			CKSDK.getInstance().getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					userPlugin.login(tempCustomData);
				}
			});
		}
	}
	/**15.注销**/
	public void logout() {
		LogUtil.iT(TAG, "logout called ");
		if(userPlugin != null) {
			// Unlike login, this calls the plugin on the caller's thread.
			userPlugin.logout();
		}
	}

	/**16.更多游戏**/
	public void moreGame() {
		LogUtil.iT(TAG, "moreGame called userPlugin"+userPlugin);
		if(userPlugin != null) {
			CKSDK.getInstance().getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LogUtil.iT(TAG, "userPlugin.moreGame()" + " call");
					userPlugin.moreGame();
					
				}
			});
		}
	}

	/**17.营销礼包弹出时**/
	public void popupSale(String giftId) {
		LogUtil.iT(TAG, "popupSale called ");
		if(userPlugin == null) toastMsg("弹出营销礼包,id=" + giftId);
		else CkEventTool.popupSale(giftId, viewState, level_id);
	}


	/**18.发送用户的id和name到ck服务器(和主动登陆返回结果没有关系)**/
	SendUserDataCallBack sendUserDataCallBack;
	public void sendUserDataToCkServer(final Context context, final String userId, final String userName, SendUserDataCallBack sendUserDataCallBack) {
		// The callback is kept in a field read later by the test dialog and the async task, so a
		// second call before the first finishes sends the first result to the second callback.
		this.sendUserDataCallBack = sendUserDataCallBack;
		LogUtil.iT(TAG, "sendUserDataToCkServer called userId = " + userId + ";userName=" + userName);
		if(userPlugin == null) {
			CKSDK.getInstance().getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sendUserResultTest();
				}
			});
		}else {
			// An empty or null userId fails at once on the caller's thread, before any request is
			// built.
			if(TextUtils.isEmpty(userId)) sendUserDataCallBack.sendUserDataFail("处理失败,传入的数据为空!");
			else {
				JSONObject paramsResult = new JSONObject();
				try {
					paramsResult.put("userId", userId);
					// A null userName falls back to userId, so the server always gets both keys.
					paramsResult.put("userName", userName == null ? userId : userName);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				RequestBean requestBean = RequestParamUtil.getLoginRequestBean("10001", paramsResult);
				// 标记这次登陆请求是来自userplugin
				requestBean.addParam("loginType", "2");
				new SendUserDataToCkServerHttpAsyncTask(context).execute(requestBean);
			}
		}
	}

	/**19.设置游戏数据返回**/
	public void setGameMsg(GameMsgListener gameMsgListener) {
		this.gameMsgListener = gameMsgListener;
		LogUtil.iT(TAG, "setGameMsg");
	}

	/**21.游戏横版或者竖版**/
	public void setGameType(int gameType){
		LogUtil.iT("CKUser gameType", gameType); 
		SPUtil.setInt(CKSDK.getInstance().getContext(), "game_type", gameType);
	}

	/**20.游戏提交用户附加数据**/
	public void submitExtraData(final UserExtraData extraData) {
		LogUtil.iT(TAG, "submitExtraData called");
		if(userPlugin != null) {
			CKSDK.getInstance().getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only the plugin call is posted to the UI thread; the stat events and
					// submission below run on the caller's thread.
					userPlugin.submitExtraData(extraData);
				}
			});
			if(extraData != null) {
				// Events fire only for callType 1 with roleLevel exactly "5" or "10" as strings;
				// submission happens for any non-null extraData.
				if(1 == extraData.getCallType()) {
					if("5".equals(extraData.getRoleLevel())) {
						CKStat.getInstance().setEvent("event_1");
					}else if("10".equals(extraData.getRoleLevel())) {
						CKStat.getInstance().setEvent("event_2");
					}
				}
				SubmitExtraDataUtil.submitExtraData(extraData);
			}
		}
	}

	/**
	 * Completion handler for the user-data request; it reports through the outer
	 * sendUserDataCallBack as it stands when the response arrives.
	 */
	protected class SendUserDataToCkServerHttpAsyncTask extends HttpAsyncTask<JSONObject> {
		private Context context;
		public SendUserDataToCkServerHttpAsyncTask(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		protected void onPostExecute(JSONObject resultJsonObject) {
			super.onPostExecute(resultJsonObject);
			// A null result is treated as a network failure and reported as such.
			if(resultJsonObject == null) {
				Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
				sendUserDataCallBack.sendUserDataFail("网络异常");
			}else {
				try {
					int resultCode = resultJsonObject.getInt("resultCode");
					// A negative resultCode is a server-side refusal; its errMsg is both toasted
					// and passed to the callback.
					if(resultCode < 0) {
						String errMsg = resultJsonObject.getString("errMsg");
						Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show();
						sendUserDataCallBack.sendUserDataFail(errMsg);
					}else {
						// On success the returned uid overwrites the USER_ID stored at login;
						// optString yields an empty string if uid is absent.
						JSONObject result = resultJsonObject.getJSONObject("result");
						String uid = result.optString("uid");
						SPUtil.setString(context, "USER_ID", uid);

						sendUserDataCallBack.sendUserDataSuccess();
						LogUtil.iT(TAG, "cp send user data success");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					sendUserDataCallBack.sendUserDataFail("数据解析异常");
				}
			}
		}
	}

	/**关卡开始**/
	@Deprecated
	public void toLevel(int type, String level_id) {
		LogUtil.iT(TAG, "toLevel called ");
		// This deprecated overload never sets level_id, so later events keep the previous level's
		// id.
		viewState = 1;
		toLevelTime = System.currentTimeMillis();
		if(userPlugin == null) toastMsg("进入关卡");
		else {
			CKAd.getInstance().loadAd(1, 7);
		}
	}
	/**关卡开始**/
	public void toLevel(String level_id) {
		LogUtil.iT(TAG, "toLevel called ");
		// State, start time and level id are set before the branch, so exitLevel can compute a
		// duration in both modes.
		viewState = 1;
		toLevelTime = System.currentTimeMillis();
		this.level_id = level_id;
		if(userPlugin == null) toastMsg("进入关卡");
		else {
			CkEventTool.setStatrLevel(level_id);
			CKAd.getInstance().loadAd(1, 7);
		}
	}

	/**进入主界面**/
	public void toMainView() {
		LogUtil.iT(TAG, "toMainView called ");
		// viewState 3 marks the main view until an exit call resets it.
		viewState = 3;
		if(userPlugin == null) toastMsg("进入主界面");
		else {
			CKAd.getInstance().loadAd(1, 8);
		}
	}

	/**进入结算页**/
	public void toSettlement() {
		LogUtil.iT(TAG, "toSettlement called ");
		// viewState 2 marks the settlement page for events logged while it is shown.
		viewState = 2;
		if(userPlugin == null) toastMsg("进入结算页");
		else {
			CKAd.getInstance().loadAd(1, 9);
		}
	}

	/**进入商城**/
	public void toStore() {
		LogUtil.iT(TAG, "toStore called ");
		// viewState 4 marks the store; exitStore resets it and loads and closes ads.
		viewState = 4;
		if(userPlugin == null) toastMsg("进入商城");
		else {
			CKAd.getInstance().loadAd(1, 6);
		}
	}
}
