/*
 * Static helpers shared by pages: routing to a login page when the user is not logged in, opening
 * fullscreen image viewers, sizing dialogs, and finding or adjusting views inside lists and pages.
 * The login path runs checkLoginAndProcess, then processTokenExpired, then
 * switchToPageWithSettings, then createPage, which chooses between an account-select page and a
 * login page and stores that page back into the LoginSettings it was given. The image viewers post
 * their setup to a Handler on the main looper, so they can be called from any thread. Most helpers
 * take their Context from AppContext, not from the caller.
 */
package com.elmetia.core.panel;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.DialogUtils;
import com.lanvotec.util.KTLog;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.AccountLoginPage;
import com.elmetia.account.login.AccountSelectPage;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.CountryCodes;
import com.elmetia.core.Flags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.login.LoginUserStore;
import com.elmetia.community.PrivacyPolicyModel;
import com.elmetia.community.CountryInfo;
import com.elmetia.community.FriendModel;
import com.elmetia.community.UserItem;
import com.elmetia.open.KTError;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.Res;
import com.elmetia.state.InputField;
import com.elmetia.state.LengthRule;
import com.elmetia.state.RequiredRule;
import com.elmetia.tools.ImagePickerState;
import com.elmetia.tools.Toaster;
import com.elmetia.tools.Tools;
import com.elmetia.profile.UserProfilePage;
import com.elmetia.widget.TabPager;
import com.elmetia.widget.menu.MenuEntry;
import com.elmetia.widget.menu.MenuPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PageUtils {
	/**
	 * Shows the page's loading state, then requests the privacy policy and returns the id from
	 * AccountApi.getPrivacyPolicy. The callback does nothing once the page is destroyed, so a
	 * torn-down page is never touched. Otherwise it stops loading and either opens a MessageDialog
	 * with the policy text or shows the error toast.
	 */
	public static int refreshAccount(final Context context, final LifeCyclePage page) {
		page.startLoading();
		return AccountApi.getPrivacyPolicy(new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest req,
					boolean isSuccess, Object data, Object obj) {
				if(!page.isDestroyed()) {
					page.stopLoading();
					if(isSuccess) {
						// On success the data is cast straight to PrivacyPolicyModel, so the
						// request must be set to parse into that type.
						page.openPage(context, new MessageDialog(AppContext.getContext(), ((PrivacyPolicyModel)data).content, null));
					} else {
						showErrorToast(obj);
					}
				}				
			}
		});
	}
	
	/**
	 * Returns null unless the context is an Activity, because the inflater comes from the
	 * Activity.
	 */
	public static View inflateTipView(Context context, String tip, ViewGroup parent) {
		View result = null;
		if(context != null && context instanceof Activity) {
			Activity activity = (Activity) context;
			TextView tipView = (TextView) activity.getLayoutInflater().inflate(Res.LayoutRes.tip_text, null);
			tipView.setText(tip);
			result = tipView;
		}
		return result;
	}
	
	/**
	 * Only visible positions are scanned, so an item scrolled off screen gives null. Items are
	 * matched by identity, not equals. getChildAt counts from the first visible row: if position
	 * 10 is first visible and the item is at 12, child 2 is returned.
	 */
	public static final View findChildForItem(AdapterView parent, Object item) {
        if (parent == null) {
            return null;
        }
        int firstIndex = parent.getFirstVisiblePosition();
        int lastIndex = parent.getLastVisiblePosition();
        for (int i = firstIndex; i <= lastIndex; ++i) {
            Object obj = parent.getItemAtPosition(i);
            if (obj == item) {
                return parent.getChildAt(i - firstIndex);
            }
        }
        return null;
    }
	
	public static final BaseListItem findViewByKey(AdapterView parent, String key){
		// Looks the item up by key in the list's ItemAdapter; an item that is not available counts
		// as not found.
		ItemAdapter adapter = ItemAdapter.from(parent);
		BaseListItem vs = adapter.findItem(key);
		return vs != null && vs.isAvailable() ? vs : null;
	}
	
	/**
	 * A null settings object is replaced by a default one. The account-select page is chosen only
	 * when stored accounts exist, no user token is set and analytics is disabled. Every other case
	 * gets the plain login page. Either way the page is stored in settings.loginPage.
	 */
	public static final LifeCyclePage createPage(LoginSettings settings) {
		if (settings == null) {
			settings = new LoginSettings();
		}
		final ArrayList<UserItem> userModels = LoginUserStore.loadAccounts(AppContext.getContext(), true);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("login_settings", settings);
		LifeCyclePage page = null;
		if (userModels != null && TextUtils.isEmpty(Tools.getUserToken()) && !LoginManager.isAnalyticsEnabled()) {
			params.put("userModels", userModels);
			page = new AccountSelectPage(AppContext.getContext(), null, params);
		} else {
			page = new AccountLoginPage(AppContext.getContext(), null, params);
		}
		if (settings != null) {
			settings.loginPage = page;
		}
		return page;
	}
	
	/**
	 * With intent launch on, the message box opens through an intent. The target module extra is
	 * added only when the current module is not kept. Otherwise the panel is simply shown.
	 */
	public static final void openMessageBox() {
		if (Flags.useIntentLaunch) {
			Intent intent = new Intent();
			intent.putExtra("action", "action-open-msgbox");
			if (!Flags.keepCurrentModule) {
				intent.putExtra("target-module", 1004);
			}
			PanelManager.openWithIntent(intent);
		} else {
			PanelManager.show();
		}
	}
	
	/**
	 * Marks the picker state before posting, then builds the screenshot dialog on the main looper.
	 * A String source sets the image path only when it is non-empty, and a Uri is passed as is. A
	 * null source does nothing at all.
	 */
	public static void showPickedImage(final ContentResolver cr, final Object source) {
		if (source != null) {
			ImagePickerState.setPicking(true);
    		ImagePickerState.setMode(1);
			
			Handler h = new Handler(Looper.getMainLooper(), new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					final Context context = AppContext.getContext();
					Intent intent = new Intent();
					if (source instanceof String) {
						if (!TextUtils.isEmpty((String) source)) {
							intent.putExtra("image_path", (String) source);
						}
					} else if (source instanceof Uri) {
						intent.putExtra("image_path", (Uri) source);
					}
					
					final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
					UriScreenshotPage screenshotPage = new UriScreenshotPage(context, cr, intent, null);
					
					// Closing the pager dismisses the hosting fullscreen dialog, so the two close
					// together.
					TabPager pager = new TabPager(context) {
						@Override
						public void onClose(Context context) {
							DialogUtils.dismiss(dialog);
						}
					};
					dialog.setContentView(pager.getView());
					pager.open(context, screenshotPage, null, null);
					dialog.show();
					return false;
				}
			});
			// The message is queued, so the dialog opens on a later loop pass even when the caller
			// is already on the main thread.
			h.sendEmptyMessage(0);
		}
	}
	
	/**
	 * When no country is given, it looks one up from the locale's country code. Each country
	 * becomes a menu entry titled like "name( +code )", with its list index and the CountryInfo as
	 * data. The context is cast to Activity, so it must be one.
	 */
	public static void showCountryPicker(Context context, CountryInfo country, PopupMenuUtil.PopupMenuParams params) {
		if (country == null) {
			Locale locale = context.getResources().getConfiguration().locale;
			country = CountryCodes.findByCountry(context, locale.getCountry());
		}
    	ArrayList<CountryInfo> countries = CountryCodes.getAll(context);
    	
    	MenuPopup menuPopup = new MenuPopup(context);
    	int index = 0;
    	for (CountryInfo item : countries) {
    		MenuEntry menuItem = new MenuEntry(context);
    		menuItem.setTitle(item.name + "( +" + item.dialCode + " )");
    		menuItem.setIndex(index);
    		menuItem.setData(item);
    		// The ISO codes are compared without regard to case. If no entry matches,
    		// params.selectedIndex keeps whatever value it had.
    		if (item.isoCode.equalsIgnoreCase(country.isoCode)) {
    			params.selectedIndex = index;
    		}
    		menuPopup.addItem(menuItem);
    		index++;
    	}
    	
    	params.menu = menuPopup;
    	PopupMenuUtil.showPopupMenu((Activity) context, params);
	}
	
	/**
	 * Clears focus on direct children only; deeper descendants are not visited.
	 */
	public static void clearChildFocus(ViewGroup viewGroup) {
		if (viewGroup != null) {
			int itemCount = viewGroup.getChildCount();
			for (int i = 0; i < itemCount; i++) {
				View child = viewGroup.getChildAt(i);
				child.clearFocus();
			}
		}
	}
	
	public static void clearFocusOnScroll(AbsListView scrollView) {
		if (scrollView != null) {
			// Replaces any scroll listener already set on the list. Focus is cleared only when a
			// touch-driven scroll starts, not on flings or idle.
			scrollView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
						clearChildFocus(view);
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					
				}
			});
		}
	}
	
	/**
	 * The required rule is added before the 6 to 18 length rule, so listeners run in that order if
	 * the field calls them in order.
	 */
	public static final void setupEventConfig(InputField config){
		config.addListener(RequiredRule.getInstance());
		config.addListener(new LengthRule(6, 18));
	}
	
	/**
	 * Action 1 shows the expiry toast and opens the login page; 2 shows
	 * the toast and opens the login page flagged as token expired; 3 opens the login page
	 * silently; other values do nothing. A null page does nothing.
	 */
	public static void processTokenExpired(LifeCyclePage page, int action, LoginSettings loginSettings) {
		if (page != null) {
			Context context = AppContext.getContext();
			KTLog.v("YpPageUtils", "processUserTokenExpired " + page.getClass().getName());
			switch (action) {
			case 1:
				Toaster.show(Res.ResString.token_expired);
				switchToPage(page);
				break;
			case 2:
				Toaster.show(Res.ResString.token_expired);
				if (loginSettings == null) {
					loginSettings = new LoginSettings();
				}
				loginSettings.tokenExpired = true;
				switchToPageWithSettings(page, loginSettings);
				break;
			case 3:
				// Here loginSettings may be null; createPage then substitutes a default. Case 1
				// always gets fresh default settings through switchToPage.
				switchToPageWithSettings(page, loginSettings);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Does nothing once the page is destroyed or has no content view. It toggles the indicator
	 * child inside viewRes, not viewRes itself, and GONE frees the indicator's space.
	 */
	public static void setViewVisibility(LifeCyclePage page, int viewRes, boolean visible) {
		if (page != null && !page.isDestroyed()) {
			View postView = page.getContentView();
			if (postView != null) {
				View targetView = postView.findViewById(viewRes);
				if (targetView != null) {
					targetView.findViewById(Res.IdRes.indicator).setVisibility(visible? View.VISIBLE : View.GONE);
				}
			}
		}
	}
	
	/**
	 * Only a FriendModel opens the profile page; any other object, or a null page, does nothing.
	 */
	public static final void showUserInfo(LifeCyclePage page, Object object) {
		if (object != null && object instanceof FriendModel) {
			if (page != null) {
				Context context = AppContext.getContext();
				FriendModel friendModel = (FriendModel) object;
				HashMap<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("model", friendModel);
				page.openPage(context, new UserProfilePage(context, null, paramMap));
			}
		}
	}

	/**
	 * Whether the page is on screen: neither destroyed nor paused.
	 */
	public static boolean isPageVisible(LifeCyclePage page) {
		return page != null && !page.isDestroyed() && !page.isInactive();
	}

	/**
	 * Only KTError values produce a toast; null and other types are ignored.
	 */
	public static final void showErrorToast(Object obj){
		if(obj instanceof KTError){
			Toaster.show(((KTError)obj).description);
		}
	}
    
    /**
     * Needs at least one image source. Raw bytes travel in the page's param map, while path and
     * URL go as intent extras, and empty strings are skipped. When the dialog detaches from its
     * window, the calling page gets onResume, so it resumes once the viewer closes.
     */
    public static void showImageViewer(final byte[] data, final String imagePath, final String imageUrl, final LifeCyclePage page) {
    	if (data != null || imagePath != null || imageUrl != null) {
    		Handler h = new Handler(Looper.getMainLooper(), new Handler.Callback() {

    			@Override
    			public boolean handleMessage(Message msg) {
    				final Context context = AppContext.getContext();
    				Intent intent = new Intent();
    				HashMap<String, Object> paramMap = null;
    				if (data != null) {
    					paramMap = new HashMap<String, Object>();
    					paramMap.put("image_data", data);
    				}
    				
    				if (!TextUtils.isEmpty(imagePath)) {
    					intent.putExtra("image_path", imagePath);
    				}

    				if (!TextUtils.isEmpty(imageUrl)) {
    					intent.putExtra("image_url", imageUrl);
    				}

    				final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
    					
    					@Override
    					public void onDetachedFromWindow() {
    						if (page != null) {
    							page.onResume(AppContext.getContext());
    						}
    					}
    				};
    				
    				ScreenshotPreviewPage screenshotPage = new ScreenshotPreviewPage(context, intent, paramMap);
    				
    				TabPager pager = new TabPager(context) {
    					@Override
    					public void onClose(Context context) {
    						// The pager's own close logic runs before the dialog is dismissed.
    						super.onClose(context);
    						DialogUtils.dismiss(dialog);
    					}
    				};
    				dialog.setContentView(pager.getView());
    				pager.open(context, screenshotPage, null, null);
    				// The preview page is resumed by hand right after it opens, before the dialog
    				// is shown.
    				if (screenshotPage != null) {
    					screenshotPage.onResume(context);
    				}
    				dialog.show();
    				// The window animation is set after show().
    				dialog.getWindow().setWindowAnimations(Res.StyleRes.image_viewer_animation);
    				return false;
    			}
    		});
    		h.sendEmptyMessage(0);
    	}
    }
	
	public static boolean handleUserTokenExpiredDefault(LifeCyclePage page) {
		return handleUserTokenExpired(page, new LoginSettings());
	}

	/**
	 * Uses action 3, so a user who is not logged in is sent to the login page silently. Returns
	 * true when already logged in.
	 */
	public static boolean handleUserTokenExpired(LifeCyclePage page,
			LoginSettings loginSettings) {
		return checkLoginAndProcess(page, 3,
				loginSettings);
	}
	
	/**
	 * Returns {width, height}. The short side minus both margins is scaled by factor, capped at
	 * the long side minus margins. For a 1080x1920 portrait screen with margin 20 and factor 1.5:
	 * minor is 1040, base is 1560, max is 1880, so the result is {1040, 1560}. In landscape the
	 * two values swap to {1560, 1040}. With factor 2, base 2080 is capped to 1880.
	 */
	public static final int[] computeDialogSize(Context context, int margin, float factor) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		int minorEdgeSize = Math.min(screenWidth, screenHeight) - 2 * margin;
		int baseSize = (int) (minorEdgeSize * factor);
		int maxSize = Math.max(screenWidth, screenHeight) - 2 * margin;
		if (baseSize > maxSize) {
			baseSize = maxSize;
		}
		
		boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		return new int[]{isLandscape ? baseSize : minorEdgeSize, isLandscape ? minorEdgeSize : baseSize};
	}
	
	public static int getDialogWidth() {
		Context context = AppContext.getContext();
		Resources res = AppContext.getContext().getResources();
		int margin = res.getDimensionPixelSize(Res.DimenRes.dialog_margin);
		// Dividing by a Float makes this float division; two ints would truncate, turning 3/2 into
		// 1.
		float factor = res.getInteger(Res.IntegerRes.dialog_ratio_numerator) / Float.valueOf(res.getInteger(Res.IntegerRes.dialog_ratio_denominator));
		int[] vals = computeDialogSize(context, margin, factor);
		return vals[0];
	}

	/**
	 * Repeats the width calculation in full and takes element 1 of the result.
	 */
	public static int getDialogHeight() {
		Context context = AppContext.getContext();
		Resources res = AppContext.getContext().getResources();
		int margin = res.getDimensionPixelSize(Res.DimenRes.dialog_margin);
		float factor = res.getInteger(Res.IntegerRes.dialog_ratio_numerator) / Float.valueOf(res.getInteger(Res.IntegerRes.dialog_ratio_denominator));
		int[] vals = computeDialogSize(context, margin, factor);
		return vals[1];
	}
	
	public static final void switchToPage(LifeCyclePage executionPage) {
		switchToPageWithSettings(executionPage, new LoginSettings());
	}

	/**
	 * Opens the page built by createPage using the application context; settings may be null.
	 */
	public static final void switchToPageWithSettings(
			LifeCyclePage executionPage, LoginSettings settings) {
		executionPage.openPageWithContext(AppContext.getContext(), createPage(settings));
	}

	/**
	 * Returns true when logged in. Otherwise it applies the expiry action and returns false, so
	 * callers should stop their own work.
	 */
	public static boolean checkLoginAndProcess(LifeCyclePage page, int action,
			LoginSettings loginSettings) {
		if (!LoginManager.isLoggedIn()) {
			processTokenExpired(page, action, loginSettings);
			return false;
		}
		return true;
	}
}
