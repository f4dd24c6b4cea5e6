/*
 * Builds a popup menu of social-network share targets and posts status updates through the KTSNS
 * plugin layer. showShareMenu collects the targets of the plugins that support "postStatus" in the
 * current region and, if friends are to be invited, merges in "requestFriends" targets by
 * priority. The menu's item ids index the targets list. Picking an item either posts a
 * "kt.friend.snsinv" notification or calls shareStatus. shareStatus records analytics and chooses
 * how to hand over the app icon from the plugin's "image.path.type" property: as a URL, a cached
 * file path or bitmap data. It then posts with a callback that shows a toast, may request a share
 * reward and forwards the outcome to params.callback.
 */
package com.elmetia.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.MenuItem;

import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.imagecache.ImageCache;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapCallback;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreState;
import com.elmetia.core.Flags;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.Settings2;
import com.elmetia.core.UserManager;
import com.elmetia.core.message.MessageApi;
import com.elmetia.core.panel.PopupMenuUtil;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.community.RewardStatus;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.tools.Toaster;
import com.elmetia.res.Res;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.MenuEntry;
import com.elmetia.widget.menu.MenuPopup;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareHelper {

	// share content on social networks
	public static void showShareMenu(final Context context, final ShareParams2 params, PopupMenuUtil.PopupMenuParams menuParams) {
		// The activity comes from AppContext cast to Activity, not from the context argument; it
		// is used for icons, names, string formatting and the popup.
		final Activity activity = (Activity) AppContext.getContext();
		// china: 0; international: any other value
		String region = Settings2.getRegion() == 0 ? "China" : "International";
		ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(context, "postStatus",
				region);
		final HashMap<String, String> targetsSnsName = new HashMap<String, String>();
		final ArrayList<String> targets = new ArrayList<String>();
		final ArrayList<Integer> priorities = new ArrayList<Integer>();
		// Each postStatus target is appended in plugin order with its plugin's priority, so
		// targets and priorities stay index-aligned. If two plugins offer the same target, the
		// later plugin's name overwrites the earlier one in targetsSnsName.
		for (KTPlugin plugin : plugins) {
			String name = plugin.getName(context);
			int priority = plugin.getPriority(context);
			String[] ts = KTSNS.shareableTargets(context, plugin.getName(context));
			for (int i = 0; i < ts.length; i++) {
				targetsSnsName.put(ts[i], name);
				targets.add(ts[i]);
				priorities.add(priority);
			}
		}
		// append request friend actions targets
		if (params.inviteFriends) {
			// Friend-request targets are added only when absent from targetsSnsName, so a target
			// offered by both actions keeps its postStatus plugin name.
			ArrayList<KTPlugin> friendPlugins = KTSNS.pluginsWithActionSupported(context, "requestFriends", region);
			for (KTPlugin plugin : friendPlugins) {
				String name = plugin.getName(context);
				int priority = plugin.getPriority(context);
				String[] ts = KTSNS.shareableTargets(context, plugin.getName(context));
				for (int i = 0; i < ts.length; i++) {
					// if targets does not contain such target, we should add it.
					if (!targetsSnsName.containsKey(ts[i])) {
						targetsSnsName.put(ts[i], name);
						// find correct position in order to keep elements in
						// order.
						int size = targets.size();
						// Inserts before the first entry whose priority is lower or equal. For
						// priorities [5, 3] and a new priority of 4, the target lands at index 1.
						// The priorities list is updated alongside, so later indexes stay
						// aligned with targets.
						for (int j = 0; j < size; j++) {
							if (priorities.get(j) <= priority) {
								targets.add(j, ts[i]);
								priorities.add(j, priority);
								break;
							}
						}

						// An unchanged size means no entry had a lower or equal priority, so the
						// target is appended. For priorities [5, 3] and a new priority of 2, it
						// lands at index 2.
						if (size == targets.size()) {
							targets.add(ts[i]);
							priorities.add(priority);
						}
					}
				}
			}
		}

		// The menu appears when at least one postStatus plugin exists or inviteFriends is set; in
		// the second case it may contain only friend targets.
		if ((plugins != null && !plugins.isEmpty()) || params.inviteFriends) {
			MenuPopup menu = new MenuPopup(context);
			// menuParams carries both the menu and the listener set below into showPopupMenu.
			menuParams.menu = menu;
			int i = 0;
			for (String target : targets) {
				String snsName = targetsSnsName.get(target);
				MenuEntry item = new MenuEntry(context);
				item.setIcon(KTSNS.localizedIcon(activity, snsName, "medium", target));
				item.setTitle(KTSNS.localizedName(activity, snsName, target));
				// The item id is the index into targets, which onMenuItemClick uses to map a
				// selection back to its target and plugin.
				item.setItemId(i);
				menu.addItem(item);
				i++;
			}
			menuParams.listener = new ActionMenu.MenuActionListener() {

				@Override
				public void onDismiss(ActionMenu actionMenu) {

				}

				@Override
				public void onMenuItemClick(ActionMenu actionMenu, MenuItem item) {
					int index = item.getItemId();
					String target = targets.get(index);
					String snsName = targetsSnsName.get(target);
					// The invite path needs the flag, params.inviteFriends and requestFriends
					// support for that plugin. Otherwise the target, even one added only for
					// friend requests, goes to shareStatus.
					if (Flags.snsInviteEnabled && params.inviteFriends
							&& KTSNS.isActionSupported(AppContext.getContext(), snsName, "requestFriends")) {
						// The notification carries the chosen plugin name in obj.
						Notification event = new Notification("kt.friend.snsinv");
						event.obj = snsName;
						NotificationCenter.postNotification(event);
					}
					else {
						shareStatus(snsName, target, params.image, params);
					}
				}
			};
			PopupMenuUtil.showPopupMenu(activity, menuParams);
		}
	}

	/**
	 * get image and title info before shareStatus
	 * 
	 * @param snsName
	 *            sns that would like to share
	 * @param target
	 *            specific target for shareStatus
	 */
	public static void shareStatus(final String snsName, final String target, Object image,
			final ShareParams2 params) {
		final String content = params.content;
		CoreState.setSharing(true);
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("sns", target);
		if (image instanceof byte[]) {
			byte[] imageData = (byte[]) image;
		}
		// The click event is recorded before any posting, with the target under "sns".
		Analytics.recordEvent(AppContext.getContext(), params.clickEvent, data);
		final Activity activity = (Activity) AppContext.getContext();
		KTPluginExecutor.Callback callback = new KTPluginExecutor.Callback() {

			@Override
			public void onExecutionSuccess(Object data) {
				// track share event
				HashMap<String, String> eventData = new HashMap<String, String>();
				eventData.put("sns", target);
				Analytics.recordEvent(AppContext.getContext(), params.successEvent, eventData);
				Toaster.show(Res.ResString.share_success);

				// The reward request is made only after a successful share with requestReward set.
				// A reply that reports a reward refreshes the user; a failed request is only
				// logged.
				if (params.requestReward) {
					MessageApi.shareTopic(params.contentId, new KTNetRequestListener() {

						@Override
						public void onNetRequestComplete(KTNetRequest request, boolean success, Object result,
								Object error) {
							if (success) {
								RewardStatus rs = (RewardStatus) result;
								if (rs.hasReward) {
									UserManager.getInstance().refresh();
								}
							}
							else {
								KTLog.d("KTSNSUtils", "request reward to sns share fail");
							}
						}
					});
				}
				if (params.callback != null) {
					// This data is the plugin's result passed to onExecutionSuccess; it shadows
					// the analytics map of the enclosing method.
					params.callback.onExecutionSuccess(data);
				}
			}

			@Override
			public void onExecutionFailure(KTPluginError error) {

				// Each listed code picks its own toast, and any unlisted code falls back to the
				// generic failure message. Code 11001 formats the plugin's localized name into the
				// error text. params.callback hears of the failure after the toast.
				switch (error.code) {
				case 11008:
					Toaster.show(Res.ResString.share_canceled);
					break;
				case 11005:
					Toaster.show(Res.ResString.share_failed);
					break;
				case 11009:
					Toaster.show(Res.ResString.share_auth_expired);
					break;
				case 11001:
					String name = KTSNS.localizedName(activity, snsName, null);
					Toaster.show(String.format(Toaster.prepareFormat(activity.getString(Res.ResString.share_error_format)), name));
					break;
				default:
					Toaster.show(Res.ResString.share_failed);
				}
				if (params.callback != null) {
					params.callback.onExecutionFailure(error);
				}
			}
		};

		// The link is always the app download URL, and the title falls back to the app name when
		// params.title is null or empty.
		String link = CategoryRegistry.appDownloadUrl;

		String title = null;
		if (TextUtils.isEmpty(params.title)) {
			title = CategoryRegistry.appName;
		}
		else {
			title = params.title;
		}
		// Both properties are read from the chosen plugin; imagePathType selects the branch below
		// that decides how the image is supplied.
		String imageType = (String) KTSNS.getProperty(activity, snsName, "image.type");
		String imagePathType = (String) KTSNS.getProperty(activity, snsName, "image.path.type");
		String iconUrl = CategoryRegistry.appIconUrl;

		if (!TextUtils.isEmpty(imagePathType)) {

			// specify image by using url
			if ("url".equals(imagePathType)) {
				if ("photo".equals(imageType) && false) {

					KTSNS.postStatus(activity, snsName, target, link, content,
							ImageViewLoader.sizedUrl(null, ImageConfig.photoWidth, ImageConfig.photoHeight),
							title, callback);
				}
				else {
					// For the url type, the icon URL sized to iconSize is passed; with no icon
					// URL, the status is posted without an image.
					if (!TextUtils.isEmpty(iconUrl)) {
						String tmp = ImageViewLoader.sizedUrl(iconUrl, ImageConfig.iconSize,
								ImageConfig.iconSize);
						KTLog.d("KTSNSUtils", "appIconUrl =" + tmp);

						KTSNS.postStatus(activity, snsName, target, link, content,
								tmp, title, callback);
					}
					else {

						KTSNS.postStatus(activity, snsName, target, link, content,
								null, title, callback);
					}

				}
			}
			else if ("path".equals(imagePathType)) {
				if ("photo".equals(imageType) && false) {
					String tmp = ImageCache.getCachedImagePath(ImageViewLoader.sizedUrl(null, ImageConfig.photoWidth, ImageConfig.photoHeight));
					if (tmp != null) {

						KTSNS.postStatus(activity, snsName, target, link, content, tmp,
								title, callback);
					}
				}
				else {
					// For the path type, a cached file of the sized icon is used at once when one
					// exists.
					String tmp = ImageCache.getCachedImagePath(ImageViewLoader.sizedUrl(iconUrl,
							ImageConfig.iconSize, ImageConfig.iconSize));
					if (!TextUtils.isEmpty(tmp)) {

						KTSNS.postStatus(activity, snsName, target, link, content, tmp,
								title, callback);
					}
					else {
						// title is assigned on two paths, so it is not effectively final and an
						// anonymous class cannot capture it; this copy can be captured.
						String tmpTitle = title;
						BitmapHelper.getThumbnailCache().loadBitmap(
								ImageViewLoader.sizedUrl(iconUrl, ImageConfig.iconSize, ImageConfig.iconSize),
								new BitmapCallback() {

									@Override
									public void onBitmapLoaded(Bitmap data) {
										String tmp = null;
										// After the bitmap loads, the cache may still lack its
										// file. The path is looked up at most three times,
										// sleeping 500 ms after each miss, so the wait is at most
										// about 1.5 s. A null bitmap skips the lookups, and the
										// status is posted even if no path was found.
										if (data != null) {
											// the downloaded icon may not be in the cache yet, retry a few times
											for (int i = 0; i < 3; i++) {
												tmp = ImageCache.getCachedImagePath(ImageViewLoader.sizedUrl(
														CategoryRegistry.appIconUrl,
														ImageConfig.iconSize,
														ImageConfig.iconSize));
												if (!TextUtils.isEmpty(tmp)) {
													break;
												}
												try {
													Thread.sleep(500);
												}
												catch (Exception e) {

												}
											}
										}

										KTSNS.postStatus(activity, snsName, target, link, content,
												tmp, tmpTitle, callback);
									}

									@Override
									public void onLoadStarted() {

									}
								});
					}
				}
			}
			else if ("data".equals(imagePathType)) {
				if ("photo".equals(imageType) && false) {
					String tmpTitle = title;
					BitmapHelper.getThumbnailCache().loadBitmap(
							ImageViewLoader.sizedUrl(null, ImageConfig.photoWidth, ImageConfig.photoHeight),
							new BitmapCallback() {

								@Override
								public void onBitmapLoaded(Bitmap data) {
									if (data == null) {
										data = SysUtils
												.loadAppIcon(activity);
									}

									KTSNS.postStatus(activity, snsName, target, link, content,
											data, tmpTitle, callback);
								}

								@Override
								public void onLoadStarted() {

								}
							});
				}
				else {
					String tmpTitle = title;
					BitmapHelper.getThumbnailCache().loadBitmap(
							ImageViewLoader.sizedUrl(iconUrl, ImageConfig.iconSize, ImageConfig.iconSize),
							new BitmapCallback() {

								@Override
								public void onBitmapLoaded(Bitmap data) {
									// For the data type, the loaded icon bitmap is posted
									// directly, and the app icon from SysUtils stands in when
									// loading yields null.
									if (data == null) {
										data = SysUtils.loadAppIcon(activity);
									}

									KTSNS.postStatus(activity, snsName, target, link, content,
											data, tmpTitle, callback);
								}

								@Override
								public void onLoadStarted() {

								}
							});
				}
			}
		}
		else {
			if (false) {
				String imgPath = ImageCache.getCachedImagePath(ImageViewLoader.sizedUrl(null, ImageConfig.photoWidth, ImageConfig.photoHeight));
				if (imgPath != null) {

					KTSNS.postStatus(activity, snsName, target, link, content, imgPath,
							title, callback);
				}
			}
			else {

				// A plugin with no image.path.type property gets the status with no image.
				KTSNS.postStatus(activity, snsName, target, link, content, null,
						title, callback);
			}
		}
	}

}
