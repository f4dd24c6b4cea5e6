/*
 * Static login state manager. Each login or register entry point may first save an analytics
 * LoginEvent, then sends its request through AccountApi and routes the network result into
 * handleLoginResult. That method records last-login details, stores the user through setLoginUser
 * and then answers the caller. setLoginUserAndSave holds the one shared login user, persists it as
 * Base64 JSON in preferences and posts notifications when the identity changes. loginOrShowDialog
 * either answers at once or posts to the main looper to open the login dialog, and
 * LoginResultObserver turns the dialog's dismissal into a single callback.
 */
package com.elmetia.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceUtil;
import com.lanvotec.util.bitmap.BitmapCallback;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.lanvotec.util.bitmap.BitmapCache;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.AccountLoginPage;
import com.elmetia.account.login.AccountSelectPage;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ElmeTiaAPIInternal;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.community.FriendModel;
import com.elmetia.community.CountryInfo;
import com.elmetia.community.UserItem;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.Res;
import com.elmetia.tools.Tools;
import com.elmetia.widget.TabPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class LoginManager {
	
	/**
	 * When false, every entry point that checks it skips writing a LoginEvent and sendHeartbeat
	 * returns at once. showLoginDialog also reads it, and only offers the saved-account picker
	 * while it is false. It changes only through setAnalyticsEnabled.
	 */
	private static boolean analyticsEnabled = false;
	
	/**
	 * Logs in with the dial code from the country info plus name and password, and returns
	 * whatever AccountApi.loginByPhone returns for the request. The listener is answered inside
	 * handleLoginResult only after the login user is stored, so getLoginUser already returns the
	 * new user inside the callback.
	 */
	public static final int loginByAccount(CountryInfo gameAccount, String name,String password, KTAccountManager.KTLoginListener listener) {
		if (isAnalyticsEnabled()) {
			LoginEvent event = new LoginEvent();
			event.loginType = 5;
			event.phone = name;
			event.countryCode = gameAccount.dialCode;
			event.save(AppContext.getContext());
		}
		return AccountApi.loginByPhone(gameAccount.dialCode, name, password, new KTNetRequestListener() {
			
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object model,
					Object error) {
				LoginManager.handleLoginResult(success, model, error, listener);
				
			}
		});
	}
	
	/**
	 * Saves the same analytics record as loginByAccount but sends a token and channel id to
	 * registerByPhone instead of a password. The result takes the same handleLoginResult path, so
	 * a registration also becomes the login user.
	 */
	public static final int loginByAccountWithToken(CountryInfo gameAccount, String name,String token,String channel_id, KTAccountManager.KTLoginListener listener) {
		if (isAnalyticsEnabled()) {
			LoginEvent event = new LoginEvent();
			event.loginType = 5;
			event.phone = name;
			event.countryCode = gameAccount.dialCode;
			event.save(AppContext.getContext());
		}
		return AccountApi.registerByPhone(gameAccount.dialCode, name, token, channel_id, new KTNetRequestListener() {
			
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object model,
					Object error) {
				LoginManager.handleLoginResult(success, model, error, listener);
				
			}
		});
	}
	
	/**
	 * Logs in with only the SNS user id. After the shared result handling, a success starts a
	 * profile sync from the SNS account onto a copy of the returned user, with needSyncProfile
	 * false, so an upload happens only when an avatar must be fetched or the user's
	 * needPresentNickname flag is set.
	 */
	public static final int loginBySnsUser(final String snsType, final KTSNSUser snsUser, KTAccountManager.KTLoginListener listener) {
		if (isAnalyticsEnabled()) {
			LoginEvent event = new LoginEvent();
			event.loginType = 3;
			event.snsType = snsType;
			event.snsUserId = snsUser.getUserId();
			event.save(AppContext.getContext());
		}
		final String userId = snsUser.getUserId();
		return AccountApi.loginBySns(snsType, userId, new KTNetRequestListener() {
			
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object model,
					Object error) {
				// The SNS user id is set as the error's context, so the listener can tell which
				// account failed.
				if (error != null) {
					((KTError)error).context = userId;
				}
				LoginManager.handleLoginResult(success, model, error, listener);
				if (success) {
					// The sync edits this copy, while the server's later answer is merged into
					// whatever getLoginUser returns at that moment.
					FriendModel newUser = ((FriendModel)model).copy();
					syncSnsProfile(newUser, snsUser, false);
				}
				
			}
		});
		
	}
	
	/**
	 * Uses loginOrRegisterBySns, so an unknown SNS id may create an account. The profile sync runs
	 * only when sync is true, and then with needSyncProfile true, so the nickname is uploaded
	 * whenever the SNS side supplies a non-empty one.
	 */
	public static final int loginBySnsUserWithSync(final String snsType, final KTSNSUser snsUser,String channel_id,final boolean sync,KTAccountManager.KTLoginListener listener){
		if (isAnalyticsEnabled()) {
			LoginEvent event = new LoginEvent();
			event.loginType = 3;
			event.snsType = snsType;
			event.snsUserId = snsUser.getUserId();
			event.nickname = channel_id;
			event.save(AppContext.getContext());
		}
		
		return AccountApi.loginOrRegisterBySns(snsType, snsUser.getUserId(), new KTNetRequestListener() {
			
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object model,
					Object error) {
				// The copy is taken before handleLoginResult stores the model, so the profile sync
				// fills a separate object from the login user; a failure has no model.
				FriendModel newUser = success ? ((FriendModel)model).copy() : null;
				LoginManager.handleLoginResult(success, model, error, listener);
				if (success&&sync) {
					syncSnsProfile(newUser, snsUser, true);
				}
				
			}
		});
		
	}
	
	/**
	 * Wraps the caller's listener so that its answer also carries the gameUserId that was
	 * requested; a null listener is allowed and is simply not called.
	 */
	public static final int loginGameUser(final String gameUserId, final KTAccountManager.KTGameUserLoginListener listener) {
		if (isAnalyticsEnabled()) {
			LoginEvent event = new LoginEvent();
			event.loginType = 4;
			event.gameUserId = gameUserId;
			event.save(AppContext.getContext());
		}
		final KTAccountManager.KTLoginListener resultListener = new KTAccountManager.KTLoginListener() {
			
			@Override
			public void onLoginResult(boolean success, KTUser user, KTError error) {
				if (listener != null) {
					listener.onLoginResult(success, gameUserId, user, error);
				}
			}
		};
		return AccountApi.loginByGame(gameUserId, new KTNetRequestListener() {
			
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object model,
					Object error) {
				LoginManager.handleLoginResult(success, model, error, resultListener);
				if (success) {
					FriendModel user = (FriendModel)model;
					// For a new registration, handleLoginResult has already posted the register
					// notification, so this dispatch notification always follows it.
					if (user.newlyRegistered) {
						NotificationCenter.postNotification("kt.register.dispatch");
					}
				}
				
			}
		});
	}
	
	/**
	 * Records no analytics event and passes the numeric code unchanged to
	 * loginByPlatformGameAccess.
	 */
	public static final int loginByPhoneCode(String phoneNumber, String countryCode, int code, KTAccountManager.KTLoginListener listener) {
		return AccountApi.loginByPlatformGameAccess(phoneNumber, countryCode, code, new KTNetRequestListener() {
			
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object model,
					Object error) {
				LoginManager.handleLoginResult(success, model, error, listener);
			}
		});
	}
	
	/**
	 * Shares the username analytics record with loginByUsername. The new account becomes the login
	 * user through handleLoginResult, just as a login does.
	 */
	public static final int registerByUsername(String username, String password,
			KTAccountManager.KTLoginListener listener) {

		if (isAnalyticsEnabled()) {
			LoginEvent event = new LoginEvent();
			event.loginType = 2;
			event.username = username;
			event.save(AppContext.getContext());
		}

		return AccountApi.registerByNickname(username, password, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean success, Object model, Object error) {
				LoginManager.handleLoginResult(success, model, error, listener);

			}
		});
		
	}
	
	public static final int loginByUsername(String username, String password,KTAccountManager.KTLoginListener listener) {
		if (isAnalyticsEnabled()) {
			LoginEvent event = new LoginEvent();
			event.loginType = 2;
			event.username = username;
			event.save(AppContext.getContext());
		}
		return AccountApi.loginByNickname(username, password, new KTNetRequestListener() {
			
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object model,
					Object error) {
				LoginManager.handleLoginResult(success, model, error, listener);
				
			}
		});
	}
	
	// Login User
	
	private static FriendModel loginUser;
	/**
	 * Holds a single listener; setting a new one replaces the old. notifyLoginStatusChanged calls
	 * it on the main looper.
	 */
	private static KTAccountManager.OnLoginStatusChangedListener loginStatusListener;
	
	/**
	 * The dialog last built by showLoginDialog. It is kept after it closes and is only tested with
	 * isShowing, so a request made while it is visible is ignored.
	 */
	static LoginDialog loginDialog;

	/**
	 * Null means logged out, and isLoggedIn tests exactly this field. Callers get the shared
	 * object itself, so edits to it, as in setAvatarUrl and syncSnsProfile, change the login state
	 * directly.
	 */
	public static final FriendModel getLoginUser() {
		return loginUser;
	}
	
	/**
	 * Fails at once with the unauthorized error when nobody is logged in. Otherwise a copy with
	 * the new nickname is sent to the server; this method never changes the stored login user, and
	 * the listener receives the server's version of the user.
	 */
	public static final void setNickname(final String nickname,final KTAccountManager.OnSetNicknameListener listener){
		if(!isLoggedIn()){
			if(listener!=null){
				listener.onSetNicknameResult(false, nickname, null, createUnauthorizedError());
			}
			
			return;
		}else{
			FriendModel user = getLoginUser().copy();
			user.nickname = nickname;
			
			AccountApi.modifyNickname(user, new KTNetRequestListener() {
				
				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean success, Object model,
						Object error) {
					if (listener == null) {
						return;
					}
					if(success){
						FriendModel friendModel = (FriendModel)model;
						listener.onSetNicknameResult(true, nickname, friendModel.toKTUser(), null);
					}else{
						listener.onSetNicknameResult(false, nickname, null, (KTError)error);
					}
					
				}
			});
		}
	}
	
	/**
	 * Asks the server to start a password reset for the username. The listener gets the username
	 * back, with a null error on success or the server's error on failure.
	 */
	public static final void resetPassword(final String username, final ElmeTiaAPIInternal.OnResetPasswordListener listener) {
		AccountApi.forgetPassword(username, new KTNetRequestListener() {
			
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object model,
					Object error) {
				if (listener != null) {
					if (success) {
						listener.onResetPasswordResult(true, username, null);
					} else {
						KTError err = (KTError)error;
						listener.onResetPasswordResult(false, username, err);
					}
				}
				
			}
		});
	}
	
	/**
	 * Restores the saved user at start-up without writing it back. It still goes through
	 * setLoginUserAndSave, so a restored user counts as a change from null and posts the login
	 * notifications; a missing or unreadable record leaves the field null.
	 */
	public static final void loadLoginUser(Context context) {
		FriendModel user = restoreLoginUser(context);
		setLoginUserAndSave(user, false);
	}
	
	/**
	 * Also returns true when nobody is logged in, because saving null only removes the stored
	 * record.
	 */
	public static final boolean saveCurrentLoginUser(Context context) {
		return saveLoginUser(context, getLoginUser());
	}
	
	/**
	 * Has three outcomes: an error when the registry is initialized but disabled, an immediate
	 * success with the current user, or a dialog request. The dialog is posted to a main-looper
	 * handler rather than shown directly, so this may be called from a non-UI thread.
	 */
	public static void loginOrShowDialog(boolean showClose, int loginType, final KTAccountManager.KTLoginListener callback) {
		if (CategoryRegistry.isInitialized() && !CategoryRegistry.isEnabled()) {
			String errMsg = "ElmeTia Feature is disabled in portal side";
			if (callback != null) {
				callback.onLoginResult(false, null, new KTError(
						errMsg, 
						errMsg, 
						errMsg));
			}
			return;
		}
		
		if (isLoggedIn()) {
			if (callback != null) {
				callback.onLoginResult(true, getLoginUser().toKTUser(), null);
			}
			return;
		}
		
		// The observer registers for the dismiss notification in its constructor, so it is
		// listening before the dialog can be shown or closed.
		LoginResultObserver observer = new LoginResultObserver(callback);
		LoginSettings settings = new LoginSettings();
		settings.showCloseButton = showClose;
		settings.skipCheck = false;
		settings.listener = callback;
		settings.autoDismiss = true;
		// The login pages report to this observer, which holds the result; the callback itself is
		// reached only when the dialog is dismissed.
		settings.listener = observer;
		settings.loginType = loginType;
		// 1: the login dialog is closed when login finishes
		settings.closeMode = 1;
		Handler handler = createLoginHandler();
		handler.sendMessage(handler.obtainMessage(0, settings));
	}
	
	/**
	 * Collects the last login result reported while the dialog is open and turns the dismiss
	 * notification into one final callback, whatever happened inside the dialog.
	 */
	static class LoginResultObserver implements KTAccountManager.KTLoginListener, Observer {
		
		private KTUser user;
		private boolean loginSuccess;
		private KTError loginError;
		
		private KTAccountManager.KTLoginListener callback;
		
		LoginResultObserver(KTAccountManager.KTLoginListener callback) {
			this.callback = callback;
			NotificationCenter.addObserver(this, "kt.login.dismiss");
		}
		
		@Override
		public void onLoginResult(boolean success, KTUser user, KTError error) {
			// Only stored here; a later result overwrites an earlier one, and the caller hears
			// nothing until dismissal.
			this.user = user;
			this.loginSuccess = success;
			this.loginError = error;
		}

		@Override
		public void update(Observable observable, Object data) {
			// Unregisters on the first notification it receives, so it reports at most once.
			NotificationCenter.unregisterObserver(this);
			Notification notification = (Notification)data;
			if (notification.matchesName("kt.login.dismiss") && callback != null) {
				// With no reported success, the current login state is checked, so a login that
				// completed some other way before dismissal still counts as success.
				if (!loginSuccess) {
					loginSuccess = LoginManager.isLoggedIn();
					if (loginSuccess) {
						user = LoginManager.getLoginUser().toKTUser();
					}
				}
				// Closing the dialog without any result gives a failure with a Cancelled error
				// rather than a null error.
				if (!loginSuccess && null == loginError) {
					String errMsg = "Cancelled";
					loginError = new KTError(
							errMsg, 
							errMsg, 
							errMsg);
				}
				callback.onLoginResult(loginSuccess, user, loginError);
			}
			// Clears the fields and the callback afterwards, so the observer no longer holds the
			// caller.
			loginSuccess = false;
			loginError = null;
			user = null;
			callback = null;
		}
		
	}

	/**
	 * Same as finishLoginWithClose with autoClose true.
	 */
	public static void finishLogin(Context context, LoginSettings settings, LifeCyclePage loginPage) {
		finishLoginWithClose(context, settings, loginPage, true);
	}

	/**
	 * Posts the finish notification first, even when autoClose is false. With closeMode 1 and a
	 * dialog set, the dialog is closed and nothing is reported here. Otherwise the page is left
	 * and settings.listener is told success directly, which needs a logged-in user because
	 * toKTUser is called on getLoginUser.
	 */
	public static void finishLoginWithClose(Context context,
			LoginSettings settings, LifeCyclePage loginPage, boolean autoClose) {
		NotificationCenter.postNotification("kt.loginregister.finish");
		if (autoClose) {
			if (settings.closeMode == 1 && settings.dialog != null) {
				settings.dialog.close(context);
			} else {
				loginPage.onLeave(context);
				if (settings.listener != null) {
					settings.listener.onLoginResult(true, getLoginUser().toKTUser(), null);
				}
			}
		}
	}
	
	/**
	 * Builds and shows the dialog only when none is visible. The saved-account picker opens when
	 * saved accounts exist, no user token is set and analytics is off; otherwise the account login
	 * page opens. The settings get the dialog and its first page back, so finishLoginWithClose can
	 * close it later.
	 */
	public static void showLoginDialog(final LoginSettings settings) {
		if (loginDialog == null || !loginDialog.isShowing()) {
			final ArrayList<UserItem> userModels = LoginUserStore.loadAccounts(AppContext.getContext(), true);
			final Context context = AppContext.getContext();
			final TabPager pager = new TabPager(context);
			LifeCyclePage initialPage = null;

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("login_settings", settings);
			if (userModels != null && userModels.size() != 0 && TextUtils.isEmpty(Tools.getUserToken()) && isAnalyticsEnabled() == false) {
				map.put("userModels", userModels);
				initialPage = new AccountSelectPage(context, null, map);
			} else {
				initialPage = new AccountLoginPage(context, null, map);
			}

			pager.open(context, initialPage, null, null);
			final LoginDialog dialog = new LoginDialog(context, pager);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			loginDialog = dialog;

			settings.dialog = dialog;
			settings.loginPage = initialPage;

			// AppContext.getContext() must return an Activity here, or the cast throws.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			ViewGroup root = (ViewGroup) inflater.inflate(Res.LayoutRes.loginDialogLayout, null);
			dialog.addView(root);
			View closeButton = root.findViewById(Res.IdRes.closeButton);
			if (settings.showCloseButton) {
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.close(context);
					}
				});
			} else {
				closeButton.setVisibility(View.GONE);
			}

			Resources res = context.getResources();
			int minWidth = res.getDimensionPixelSize(Res.DimenRes.dialogMinWidth);
			int nume = res.getInteger(Res.IntegerRes.ratioNumerator);
			int deno = res.getInteger(Res.IntegerRes.ratioDenominator);
			// Float division keeps the fraction: a numerator of 4 and a denominator of 3 give
			// about 1.333 rather than 1. computeDialogSize receives this with the minimum width,
			// and its first two entries become the root's width and height.
			float ratio = (float)nume / Float.valueOf(deno).floatValue();
			int[] size = PageUtils.computeDialogSize(context, minWidth, ratio);
			int width = size[0];
			int height = size[1];
			ViewGroup.LayoutParams lp = root.getLayoutParams();
			lp.width = width;
			lp.height = height;
			root.setLayoutParams(lp);
			dialog.show();

			ViewGroup content = (ViewGroup) root.findViewById(Res.IdRes.dialogContent);
			content.addView(pager.getView());

			Analytics.reportUsage(context);
		}
	}
	
	/**
	 * Stores and persists the user; setLoginUserAndSave with false is used when the user came from
	 * storage.
	 */
	public static void setLoginUser(FriendModel loginUser) {
		setLoginUserAndSave(loginUser, true);

	}
	
	/**
	 * Change detection first compares object identity, then user ids when both users are non-null.
	 * A new object with the same id counts as no change, so a refreshed profile posts neither
	 * login nor avatar notifications, though it is still stored and saved.
	 */
	public static final void setLoginUserAndSave(FriendModel loginUser,boolean saveUser) {
		KTLog.v("LanvotecAccount", "setLoginUser:" + loginUser);
		boolean userChanged = false;
		if (LoginManager.loginUser != loginUser) {
			userChanged = true;
		}
		if (LoginManager.loginUser != null && loginUser != null) {
			// The current user's userId must be non-null here, or equals throws.
			userChanged = !LoginManager.loginUser.userId.equals(loginUser.userId);
		}

		boolean avatarUrlChanged = false;
		if (userChanged) {
			// Going from nobody or to nobody always counts as an avatar change. Between two users
			// it is a change when either head url is non-null and differs from the other. For
			// example, an old url and a new null url give true, while two null urls give false.
			avatarUrlChanged = LoginManager.loginUser == null || loginUser == null
					|| (LoginManager.loginUser.headUrl != null
							&& !LoginManager.loginUser.headUrl.equals(loginUser.headUrl))
					|| (loginUser.headUrl != null && !loginUser.headUrl.equals(LoginManager.loginUser.headUrl));
		}

		// The field is replaced before saving and notifying, so observers and the status listener
		// read the new user through getLoginUser.
		LoginManager.loginUser = loginUser;
		Context context = AppContext.getContext();
		// Skipped when no application context is set yet, and the user then lives only in memory.
		if (saveUser && context != null) {
			saveLoginUser(context, loginUser);
		}
		
		if (userChanged) {
			// "kt.login" or "kt.logout" is posted first, then "kt.loginstatus.changed", both
			// carrying the new user or null; then the status listener is told.
			Notification notification = new Notification(loginUser != null ? "kt.login" : "kt.logout");
			notification.obj = loginUser;
			NotificationCenter.postNotification(notification);
			
			notification = new Notification("kt.loginstatus.changed");
			notification.obj = loginUser;
			NotificationCenter.postNotification(notification);
			notifyLoginStatusChanged(loginUser != null ? loginUser.toKTUser() : null);
		}

		// Posted after the login and status notifications.
		if (avatarUrlChanged) {
			NotificationCenter.postNotification(new Notification("kt.avatar.changed"));
		}
	}
	
	public static void setOnLoginStatusChangedListener(
			KTAccountManager.OnLoginStatusChangedListener listener) {
		loginStatusListener = listener;
	}

	/**
	 * Delivers through a one-off main-looper message, so the listener runs later on the main
	 * thread even when this is called there. A null user is reported as logged out.
	 */
	public static void notifyLoginStatusChanged(final KTUser user) {
		if(loginStatusListener != null){
			new Handler(Looper.getMainLooper(), new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					if(user == null){
						loginStatusListener.onLoginStatusChanged(false, null);
					}else{
						loginStatusListener.onLoginStatusChanged(true, user);
					}
					return false;
				}
			}).sendEmptyMessage(0);
		}
	}
	
	/**
	 * Edits the stored user in place and saves it; when nobody is logged in it does nothing.
	 * Unlike setLoginUserAndSave, it posts the avatar notification even when the url has not
	 * changed.
	 */
	public static final void setAvatarUrl(String avatarUrl) {
		FriendModel user = getLoginUser();
		if(user != null){
			user.headUrl = avatarUrl;
			saveLoginUser(AppContext.getContext(), user);
			
			NotificationCenter.postNotification(new Notification("kt.avatar.changed"));
		}
	}
	
	/**
	 * Written only by handleLoginResult after a success whose user has a non-empty username, and
	 * null until then; the country code and phone number getters below work the same way.
	 */
	public static final String getLastLoginUsername() {
		return PreferenceUtil.getPreferences(AppContext.getContext()).getString("kt_last_login_username", null);
	}
	
	public static final String getLastLoginCountryCode() {
		return PreferenceUtil.getPreferences(AppContext.getContext()).getString("kt_last_login_countrycode", null);
	}
	
	public static final String getLastLoginPhoneNumber() {
		return PreferenceUtil.getPreferences(AppContext.getContext()).getString("kt_last_login_phonenumber", null);
	}
	
	/**
	 * Reverses saveLoginUser: Base64 text, then UTF-8 JSON, then FriendModel. A decode or parse
	 * failure is logged and gives null, the same as having no record.
	 */
	private static final FriendModel restoreLoginUser(Context context) {
		FriendModel user = null;

		String str = PreferenceUtil.getPreferences(context).getString("kt_login_user", null);
		if (!TextUtils.isEmpty(str)) {
			try {
				byte[] raw = Base64.decode(str, Base64.DEFAULT);
				byte[] bytes = raw;
				str = new String(bytes, "utf-8");
				user = FriendModel.parse(new JSONObject(str));
			} catch (Exception e) {
				KTLog.e("KTLoginManager", "loadUserInfo failed", e);
			}
		}
		return user;
	}
	
	/**
	 * Stores the user as Base64 of its UTF-8 JSON and adds it to the saved-accounts list. A null
	 * user removes only the current record and leaves the saved accounts alone. Returns false only
	 * when encoding or storing throws.
	 */
	public static final boolean saveLoginUser(Context context, FriendModel user) {
		boolean success = true;
		if (user != null) {
			try {
				String json = user.toJson().toString();
				byte[] bytes = json.getBytes("utf-8");
				byte[] raw = bytes;
				String str = Base64.encodeToString(raw, Base64.DEFAULT);
				PreferenceUtil.putString(context, "kt_login_user", str);
				LoginUserStore.saveAccount(context, user);
			} catch (Exception e) {
				success = false;
			}
		} else {
			PreferenceUtil.remove(context, "kt_login_user");
		}
		return success;
	}
	
	/**
	 * Clears the user first, which removes the stored record and posts logout notifications, then
	 * signs out of every SNS plugin.
	 */
	public static final void logout() {
		LoginManager.setLoginUser((FriendModel)null);
		KTSNS.logoutAll(AppContext.getContext());
	}
	
	public static final boolean isLoggedIn() {
		return LoginManager.loginUser != null;
	}
	
	public static final boolean isAnalyticsEnabled() {
		return analyticsEnabled;
	}
	
	public static final void setAnalyticsEnabled(boolean enable) {
		analyticsEnabled = enable;
	}
	
	// Heartbeat
	
	public static final void sendHeartbeat() {
		// Heartbeats are analytics only: each saves a LoginEvent that carries its own loginType
		// value and no user details.
		if (LoginManager.analyticsEnabled == false) {
			return;
		}

		LoginEvent event = new LoginEvent();
		event.loginType = 1;
		event.save(AppContext.getContext());
		
	}
	
	private static String loginSessionId;

	public static final void setLoginSessionId(String sessionId) {
		loginSessionId = sessionId;
	}

	/**
	 * Returned by calls that need a logged-in user, such as setNickname, with code 11101.
	 */
	public final static KTError createUnauthorizedError() {
		KTError error = new KTError("UnauthorizeError,please login", "UnauthorizeError,please login",
				"UnauthorizeError,please login");
		error.code = 11101;
		return error;
	}
	
	/**
	 * The shared end point for every login and register request. On success the last-login values
	 * are committed before setLoginUser, so observers of the login notifications already see them.
	 * The register notification follows for a new user, and the listener is called last. On
	 * failure the model is ignored and error must be a KTError.
	 */
	public static final void handleLoginResult(boolean success, Object model,
			Object error, KTAccountManager.KTLoginListener listener) {
		if (success) {
			FriendModel user = (FriendModel)model;
			SharedPreferences.Editor editor = PreferenceUtil.getEditor(AppContext.getContext());
			// Empty fields are skipped so earlier values stay: a username-only login keeps the
			// phone number saved by an earlier phone login.
			if (!TextUtils.isEmpty(user.username)) {
				editor.putString("kt_last_login_username", user.username);
			}
			if (!TextUtils.isEmpty(user.phoneRegionCode)) {
				editor.putString("kt_last_login_countrycode", user.phoneRegionCode);
			}
			if (!TextUtils.isEmpty(user.phoneNumber)) {
				editor.putString("kt_last_login_phonenumber", user.phoneNumber);
			}
			PreferenceUtil.commit(editor);

			LoginManager.setLoginUser(user);
			
			// newly registered user: post the register notification
			if (success && user.newlyRegistered) {
				sendRegisterEvent();
			}
			
			if (listener != null) {
				listener.onLoginResult(true, user.toKTUser(), null);
			}

		} else {
			KTError err = (KTError)error;
			boolean needLogout = false;
			// Codes 150101 and 150104 also clear the login user, which posts the logout
			// notifications before the listener hears of the failure; other codes leave the login
			// state unchanged.
			switch (err.code) {
			case 150101:
			case 150104:
				needLogout = true;
				break;
			default:
				break;
			}

			if (needLogout) {
				LoginManager.setLoginUser((FriendModel)null);
			}

			if (listener != null) {
				listener.onLoginResult(false, null, err);
			}
		}
	}
	
	/**
	 * Fetches the SNS profile and copies city, gender and nickname into user. If the SNS has an
	 * avatar url and user has none, the image is loaded, encoded as JPEG and uploaded with the
	 * profile. Otherwise the profile is uploaded only when a nickname is wanted and the SNS
	 * nickname is non-empty. A plugin failure is ignored.
	 */
	private static void syncSnsProfile(final FriendModel user, final KTSNSUser sns,final boolean needSyncProfile) {
		KTSNS.requestUserInfo(
				AppContext.getContext(),
				sns.getSnsType(),
				new KTPluginExecutor.Callback() {

					@Override
					public void onExecutionSuccess(Object arg0) {
						// After a successful upload, the server's avatar, city, gender and
						// nickname are merged into whoever is logged in at that moment, saved, and
						// four change notifications are posted. A failure is only logged.
						final KTNetRequestListener listener = new KTNetRequestListener() {

							@Override
							public void onNetRequestComplete(
									KTNetRequest request, boolean success,
									Object model, Object error) {
								if (success) {
									FriendModel netUser = (FriendModel) model;
									FriendModel newLoginUser = getLoginUser();
									
									if(netUser!=null&&newLoginUser!=null){
										newLoginUser.headUrl = netUser.headUrl;
										newLoginUser.city = netUser.city;
										newLoginUser.gender = netUser.gender;
										newLoginUser.nickname = netUser.nickname;
										saveCurrentLoginUser(
												AppContext.getContext());
										NotificationCenter.postNotification("kt.avatar.changed");
										NotificationCenter.postNotification("kt.gender.changed");
										NotificationCenter.postNotification("kt.city.changed");
										NotificationCenter.postNotification("kt.nickname.changed");
									}
									
								} else {
									KTError ktError = (KTError) error;
									KTLog.d("KTLoginManager", "setValueAndEventNickName.netUserAccountModifyprofile failed, errorCode = "
											+ ktError.code);
								}
							}

						};
						
						KTSNSUser sns1 = (KTSNSUser) arg0;
						user.city = sns1.getCity();
						user.gender = sns1.getGender();
						KTLog.v("KTLoginManager", "syncSNS:sns.nickname="+sns1.getNickname());
						user.nickname = sns1.getNickname();
						KTLog.v("KTLoginManager", "syncSNS:user.nickname="+user.nickname);
						String snsAvatarUrl = sns1.getLargeAvatarUrl();
						// The large avatar is preferred, and the normal one is used when the large
						// url is empty.
						if (TextUtils.isEmpty(snsAvatarUrl)) {
							snsAvatarUrl = sns1.getAvatarUrl();
						}

						if (!TextUtils.isEmpty(snsAvatarUrl)
								&& TextUtils.isEmpty(user.headUrl)) {
							BitmapCache helper = new BitmapCache();
							helper.setUseCache(true);
							helper.loadBitmap(snsAvatarUrl, new BitmapCallback() {
								public void onLoadFailed() {

								}

								public void onBitmapLoaded(Bitmap bitmap) {
									 byte[] bytes = null;
									 // A null bitmap still uploads the profile, with null image
									 // bytes; onLoadFailed uploads nothing.
									 if (bitmap != null) {
										 bytes = BitmapUtil.bitmapToJpeg(bitmap,
										 ImageConfig.jpegQuality);
									 }
									 AccountApi.modifyProfile(user,null, bytes, listener);
								}
							});
						} else {
							// Either the user's needPresentNickname flag or the caller's sync flag
							// allows a text-only profile update.
							if (user.needPresentNickname||needSyncProfile) {
								if(!TextUtils.isEmpty(sns1.getNickname())){
									AccountApi.modifyProfile(user, null, null, listener);
								}
							}
						}
					}

					@Override
					public void onExecutionFailure(KTPluginError arg0) {
						// Do no thing
					}

				}
		);
		
	}
	
	/**
	 * Turns a plugin error into a failed login, keeping its description, reason, suggestion and
	 * code. A null error gets a generic message, and its code stays as KTError sets it. Without a
	 * listener nothing happens.
	 */
	private static final void notifySnsError(KTPluginError errorPluginError, KTAccountManager.KTLoginListener listener) {
		if(listener!=null){
			if(errorPluginError!=null){
				KTError error = new KTError(
						errorPluginError.description, 
						errorPluginError.failureReason, 
						errorPluginError.recoverySuggestion);
				error.code=errorPluginError.code;   
				listener.onLoginResult(false, null, error);   
			}else{
				KTError error = new KTError(
						"SNS Plugin Error", 
						"SNS Plugin Error", 
						"SNS Plugin Error");
				listener.onLoginResult(false, null, error);   
			}
			
		}
	}
	
	private static void sendRegisterEvent() {

		Notification registerNotification = new Notification("kt.register");
		registerNotification.obj = getLoginUser();
		NotificationCenter.postNotification(registerNotification);
	}

	/**
	 * Authorizes with the SNS plugin and, when an account comes back, continues with
	 * loginBySnsUserWithSync. A null success value is cast to a null plugin error, so the listener
	 * gets the generic SNS error.
	 */
	public static final void authorizeSnsWithSync(final String snsType,
			final String channel_id, final boolean sync ,final KTAccountManager.KTLoginListener listener) {
		KTSNS.authorize(AppContext.getContext(), snsType,
				new KTPluginExecutor.Callback() {

					@Override
					public void onExecutionSuccess(Object arg0) {
						if(arg0!=null){
							KTSNSAccount ktSNSAccount = (KTSNSAccount)arg0;
								LoginManager.loginBySnsUserWithSync(snsType, ktSNSAccount.toSNSUser(), channel_id,sync, listener);
						}else{
							LoginManager.notifySnsError((KTPluginError)arg0, listener);
						}
					}

					@Override
					public void onExecutionFailure(KTPluginError arg0) {
						LoginManager.notifySnsError(arg0, listener);
					}

				});

	}
	
	/**
	 * Same flow as authorizeSnsWithSync but continues with loginBySnsUser, so a success never
	 * registers a new account and the sync runs in its limited mode.
	 */
	public static final void authorizeSns(final String snsType,final KTAccountManager.KTLoginListener listener) {
		KTSNS.authorize(AppContext.getContext(), snsType,
				new KTPluginExecutor.Callback() {

					@Override
					public void onExecutionSuccess(Object arg0) {
						if(arg0!=null){
							KTSNSAccount ktSNSAccount = (KTSNSAccount)arg0;
							LoginManager.loginBySnsUser(snsType, ktSNSAccount.toSNSUser(), listener);
						}else{
							LoginManager.notifySnsError((KTPluginError)arg0, listener);
						}
					}

					@Override
					public void onExecutionFailure(KTPluginError arg0) {
						LoginManager.notifySnsError(arg0, listener);
					}

				});
	}
	
	/**
	 * Authorizes with the plugin and passes the account's user id to loginByPhoneNumber, which
	 * logs in or registers with it as the SNS id.
	 */
	public static final void linkSnsAccount(final String snsType, final KTAccountManager.KTLoginListener listener) {
		KTSNS.authorize(AppContext.getContext(), snsType, 
				new KTPluginExecutor.Callback() {
					@Override
					public void onExecutionSuccess(Object externalContext) {
						if(externalContext != null){
							KTSNSAccount snsAccount = (KTSNSAccount)externalContext;
							LoginManager.loginByPhoneNumber(snsType, snsAccount.getUserId(), listener);
						}else{
							LoginManager.notifySnsError((KTPluginError)externalContext, listener);
						}
					}
					@Override
					public void onExecutionFailure(KTPluginError error) {
						LoginManager.notifySnsError(error, listener);
					}
				});
	}
	
	/**
	 * snsToken is recorded in analytics as the SNS user id, sent as the id to loginOrRegisterBySns
	 * and set as the context of any error. No profile sync follows a success here.
	 */
	public static final int loginByPhoneNumber(String snsType, final String snsToken, final KTAccountManager.KTLoginListener listener) {
		if (isAnalyticsEnabled()) {
			LoginEvent event = new LoginEvent();
			event.loginType = 3;
			event.snsType = snsType;
			event.snsUserId = snsToken;
			event.save(AppContext.getContext());
		}
		final String phoneNumber = snsToken;
		return AccountApi.loginOrRegisterBySns(snsType, snsToken, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object model,
					Object error) {
				if (error != null) {
					((KTError)error).context = phoneNumber;
				}
				LoginManager.handleLoginResult(success, model, error, listener);
			}
		});
	}
	
	/**
	 * A message with what 0 carries LoginSettings in obj and shows the dialog on the main thread;
	 * any other code is ignored.
	 */
	private static Handler createLoginHandler() {
		return new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						showLoginDialog((LoginSettings)msg.obj);
						break;
					default:
						break;
				}
				return false;
			}
		});
		
	}
}
