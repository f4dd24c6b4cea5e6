/*
 * Lets a user who is mid-verification pick one of the accounts tied to their platform login code
 * and log in with it. onResume calls loadAccounts until verification succeeds. A successful reply
 * is posted to the page handler, where handleMessage stores the list model and showAccounts fills
 * the grid with up to eight entries. Tapping a cell marks that one position and enables the login
 * button. onClick then sends the list token and the chosen position to
 * LoginManager.loginByPhoneCode, whose result opens LoginFailedPage, shows a toast, or for error
 * 150109 drops the stored account and switches pages.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.community.AccountListModel;
import com.elmetia.community.GameModel;
import com.elmetia.community.UserItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.login.LoginUserStore;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.Res;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.tools.Toaster;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountSelectPage2 extends LifeCyclePage {
	GridView accountGrid;
	AccountAdapter accountAdapter;
	TextView loginButton;
	/**
	 * Set only by handleMessage from the query reply; onClick sends its token with the login
	 * request.
	 */
	AccountListModel accountModel;
	/**
	 * Grid position of the tapped account, passed as the account index at login; stays -1 until a
	 * cell is tapped, and the login button stays disabled until then.
	 */
	int selectedIndex = -1;
	/**
	 * Becomes true only after a successful login in onClick, which stops onResume from querying
	 * the list again.
	 */
	private boolean verified = false;
	private String userId;
	LoginSettings loginSettings;
	private UserItem userModel;

	public AccountSelectPage2(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		if (params != null) {
			userModel = (UserItem) params.get("login_usermodel");
			// params must carry "login_usermodel", because its platform login code is read from it
			// right away.
			userId = userModel.user.platformLoginCode;
			loginSettings = (LoginSettings) params.get("login_settings");
		}
		// Both names make onNotification call onEnter, so this page is re-entered when login or
		// registration finishes or when LoginFailedPage posts kt.sso.failure.
		NotificationCenter.addObserver(this, "kt.loginregister.finish");
		NotificationCenter.addObserver(this, "kt.sso.failure");
	}

	@Override
	protected View createHeaderView(Context context) {
		DialogViewFactory.DialogParams dialogParams = new DialogViewFactory.DialogParams();
		dialogParams.titleText = getHostContext().getResources().getString(Res.ResString.account_verify_title);
		return DialogViewFactory.buildDialogView(context, this, dialogParams);
	}

	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		accountGrid = (GridView) rootView.findViewById(Res.IdRes.account_select_grid);
		// A transparent selector hides the grid's default press highlight, leaving the check mark
		// as the only sign of selection.
		accountGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		loginButton = (TextView) rootView.findViewById(Res.IdRes.account_select_login_button);
	}

	@Override
	protected void onNotification(Notification n) {
		super.onNotification(n);
		if (n.matchesName("kt.loginregister.finish") || n.matchesName("kt.sso.failure")) {
			onEnter(getHostContext());
		}
	}

	public void showAccounts(AccountListModel accountModel) {
		ArrayList<GameModel> accounts = accountModel.getAccounts();
		// show at most 8 accounts
		if (accounts != null && accounts.size() > 8) {
			// Copies indices 0 to 7 into a new list; with 10 accounts, the last two are dropped
			// and never shown.
			ArrayList<GameModel> tempAccounts = new ArrayList<GameModel>();
			for (int i = 0; i < 8; i++) {
				tempAccounts.add(accounts.get(i));
			}
			accounts = tempAccounts;
		}
		// A new adapter on each call starts with every check mark hidden.
		accountAdapter = new AccountAdapter(AppContext.getContext(), accounts);
		accountGrid.setAdapter(accountAdapter);
		accountGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getSelectionMap first sets every position to false, so this put leaves exactly
				// one cell checked: tapping 3 after 1 clears 1 and marks 3.
				accountAdapter.getSelectionMap().put(position, true);
				selectedIndex = position;
				loginButton.setEnabled(true);
				accountAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected int[] getClickableIds() {
		return new int[] { Res.IdRes.account_select_login_button };
	}

	@Override
	protected int getLayoutId() {
		return Res.LayoutRes.account_select;
	}

	public void loadAccounts() {
		// The button is disabled while the list reloads and is enabled again only by an item tap.
		loginButton.setEnabled(false);
		startLoading();
		addRequestTag(AccountApi.queryPlatformLogin(userId, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object error) {
				if (success) {
					AccountListModel accountModel = (AccountListModel) data;
					// A new Message has what 0, the case handleMessage handles, so the list is
					// shown from the handler rather than inside this callback.
					Message message = new Message();
					message.obj = accountModel;
					getHandler().sendMessage(message);
					showContent();

				} else {
					KTError errorInfo = (KTError) error;
					Toaster.show(errorInfo.description);
					// For 150109 the saved account for this user is deleted from the local store
					// and the page switches using the login settings; the empty state is still
					// shown afterwards.
					if (errorInfo.code == 150109) {
						LoginUserStore.deleteAccount(getHostContext(), userModel.user.getId());
						PageUtils.switchToPageWithSettings(AccountSelectPage2.this, loginSettings);
					}
					showEmptyState();
				}
				// Runs on both branches, ending the loading started above.
				stopLoading();
			}
		}));
	}

	class AccountAdapter extends BaseAdapter {
		LayoutInflater inflater;
		public ArrayList<GameModel> accounts;
		public HashMap<Integer, Boolean> selectionMap;

		public AccountAdapter(Context context, ArrayList<GameModel> accounts) {
			inflater = LayoutInflater.from(context);
			this.accounts = accounts;
			selectionMap = new HashMap<Integer, Boolean>();
			// Seeds a false entry for each index so getView can unbox selectionMap.get(position)
			// without meeting null.
			resetSelection();
		}

		public void resetSelection() {
			for (int i = 0; i < accounts.size(); i++) {
				selectionMap.put(i, false);
			}
		}

		/**
		 * Clears every entry before returning, so a caller's following put yields a single
		 * selection.
		 */
		public HashMap<Integer, Boolean> getSelectionMap() {
			for (int i = 0; i < accounts.size(); i++) {
				selectionMap.put(i, false);
			}
			return selectionMap;
		}

		@Override
		public int getCount() {
			return accounts.size();
		}

		@Override
		public Object getItem(int position) {
			return accounts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a view is inflated only when none is offered, and its holder
			// keeps the two image views so later calls skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(Res.LayoutRes.account_select_item, null);
				holder.avatarView = (ImageView) convertView.findViewById(Res.IdRes.account_item_avatar);
				holder.checkMark = (ImageView) convertView.findViewById(Res.IdRes.account_item_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each call builds a fresh loader over the shared avatar cache and asks for the icon
			// sized avatarSize on both sides.
			ImageViewLoader imageLoader = new ImageViewLoader(holder.avatarView, BitmapHelper.getInstance().getAvatarCache());
			String url = ImageViewLoader.sizedUrl(accounts.get(position).iconUrl, ImageConfig.avatarSize, ImageConfig.avatarSize);
			imageLoader.loadImage(url, holder.avatarView);

			// INVISIBLE rather than GONE keeps the mark's space, so the cell layout does not shift
			// when it toggles.
			if (selectionMap.get(position)) {
				holder.checkMark.setVisibility(View.VISIBLE);
			} else {
				holder.checkMark.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView avatarView;
			ImageView checkMark;
		}

	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// Until verification succeeds, each time the page shows it requests the account list again.
		if (!verified) {
			loadAccounts();
		}
	}

	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
		case 0:
			// message.obj is the AccountListModel posted by loadAccounts.
			accountModel = (AccountListModel) message.obj;
			showAccounts(accountModel);
			break;

		}
		// The message is always passed on to the superclass, even after case 0 is handled.
		return super.handleMessage(message);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == Res.IdRes.account_select_login_button) {
			startLoading();
			// Sends the query reply's token and the tapped grid position, so accountModel must
			// already be set by a loaded list.
			addRequestTag(LoginManager.loginByPhoneCode(userId, accountModel.getToken(), selectedIndex, new KTAccountManager.KTLoginListener() {

				@Override
				public void onLoginResult(boolean success, KTUser user, KTError error) {
					stopLoading();

					Intent intent = new Intent();
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("login_settings", loginSettings);
					if (!success) {
						switch (error.code) {
						// For 150110 the intent gets the failed count read before markFailed runs,
						// and control falls through to open LoginFailedPage with secure_result
						// false.
						case 150110:
							intent.putExtra("faile_numbers", userModel.getFailedCount());
							userModel.markFailed(getHostContext());
							break;
						case 150109:
							LoginUserStore.deleteAccount(getHostContext(), userModel.user.getId());
							PageUtils.switchToPageWithSettings(AccountSelectPage2.this, loginSettings);
							// 150109 and any other code return here, so LoginFailedPage opens only
							// on success or on 150110.
							return;
						default:
							Toaster.show(error.description);
							return;
						}
					} else {
						// Keeps onResume from reloading the list when this page shows again.
						verified = true;
						userModel.markVerified(getHostContext());
					}
					intent.putExtra("secure_result", success);
					params.put("login_usermodel", userModel);
					openPage(getHostContext(), new LoginFailedPage(getHostContext(), intent, params));
				}
			}));
		}
	}
}
