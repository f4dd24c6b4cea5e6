package com.elmetia.open;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.elmetia.chat.KTChatHelper;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.community.LikeRecord;
import com.elmetia.community.Notice;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreState;
import com.elmetia.core.FeatureSwitch;
import com.elmetia.core.Flags;
import com.elmetia.core.ServerConfig;
import com.elmetia.core.message.MessageApi;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.login.LoginManager;
import com.elmetia.notice.NoticeArrayStack;
import com.elmetia.notice2.NoticeManager;
import com.lanvotec.foundation.Foundation;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.KTLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The community SDK as the game sees it: init once the game's Activity is created, show to open
 * the community panel, dismiss to close it. The settings ship in assets/elmetia_config.properties.
 */
public class ElmeTia {
	private static final String CONFIG_FILE = "elmetia_config.properties";
	/** Posts the game Activity's pauses and resumes. */
	private static final Application.ActivityLifecycleCallbacks LIFECYCLE = new Application.ActivityLifecycleCallbacks() {

		@Override
		public void onActivityResumed(Activity a) {
			if (a == AppContext.getContext()) {
				AppContext.resumeApp();
			}
		}

		@Override
		public void onActivityPaused(Activity a) {
			if (a == AppContext.getContext()) {
				NotificationCenter.postNotification("kt.activity.pause");
			}
		}

		@Override
		public void onActivityCreated(Activity a, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity a) {
		}

		@Override
		public void onActivityStopped(Activity a) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity a, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity a) {
		}
	};

	/**
	 * Starts the SDK in the game's Activity: the settings, the saved login, the chat helper, the
	 * cached base info, then the server's base info, which replaces it. The game Activity's pauses
	 * and resumes are posted as "kt.activity.pause" and "kt.activity.resume".
	 */
	public static void init(Activity activity) {
		AppContext.init(activity);
		Foundation.init(activity);
		loadSettings(activity);
		LoginManager.loadLoginUser(activity);
		// Before the base info, so the chat helper hears its "kt.bi.updated".
		KTChatHelper.init(activity);
		CategoryRegistry.load(activity);
		MessageApi.getBaseInfo(new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				if (success) {
					CategoryRegistry.parse(result.toString());
					CategoryRegistry.save(AppContext.getContext());
				}
			}
		});
		// Once per application, however often the game starts the SDK.
		activity.getApplication().unregisterActivityLifecycleCallbacks(LIFECYCLE);
		activity.getApplication().registerActivityLifecycleCallbacks(LIFECYCLE);
	}

	/** Opens the community panel on its default tab. */
	public static void show() {
		PanelManager.show();
	}

	/** Closes the community panel; safe from any thread. */
	public static void dismiss() {
		PanelManager.scheduleDismiss();
	}

	/** Takes the rewards the player won in the community since the last call, for the game to give. */
	public static List<KTRewardItem> takeRewards() {
		CoreState state = CoreState.getInstance();
		synchronized (state) {
			List<KTRewardItem> taken = new ArrayList<KTRewardItem>(state.rewards);
			state.rewards.clear();
			return taken;
		}
	}

	/**
	 * Shows the interstitial notification kept from the message box, once the server confirms it
	 * (within meta-data ELMETIA_INTERSTITIALNOTIFICATION_SHOW_TIMEOUT ms, if set); mode 1 shows it
	 * on a light background. The listener hears when it is closed, or that the community is off.
	 */
	public static void showInterstitialNotification(int mode, KTAccountManager.KTLoginListener listener) {
		for (LikeRecord notice : NoticeArrayStack.getInstance().getInterstitialNotices()) {
			if (!CoreState.activeNotices.contains(notice)) {
				CoreState.activeNotices.add((Notice) notice);
			}
		}
		if (!CoreState.activeNotices.isEmpty()) {
			NoticeManager.show(mode, listener);
		} else if (!CategoryRegistry.isEnabled() && listener != null) {
			String off = "ElmeTia Feature is disabled in portal side";
			listener.onLoginResult(false, null, new KTError(off, off, off));
		}
	}

	/**
	 * The panel's parts and the game's allowed features; the server's URL unless a test or
	 * launcher has pointed ServerConfig elsewhere first.
	 */
	private static void loadSettings(Context context) {
		Properties settings = new Properties();
		try {
			InputStream in = context.getAssets().open(CONFIG_FILE);
			settings.load(in);
			in.close();
		} catch (IOException e) {
			KTLog.e("ElmeTia", CONFIG_FILE + " is missing", e);
		}
		if (ServerConfig.baseUrl == null) {
			ServerConfig.baseUrl = settings.getProperty("serverUrl");
		}
		Flags.communityEnabled = flag(settings, "communityEnabled");
		Flags.newHomeEnabled = flag(settings, "newHomeEnabled");
		Flags.topicEnabled = flag(settings, "topicEnabled");
		Flags.friendEnabled = flag(settings, "friendEnabled");
		Flags.messageBoxMode = flag(settings, "messageBoxMode");
		Flags.strongNoticeEnabled = flag(settings, "strongNoticeEnabled");
		Flags.enabled = flag(settings, "enabled");
		Flags.isMoreGameEnable = flag(settings, "moreGameEnabled");
		Flags.pluginEnabled = flag(settings, "pluginEnabled");
		Flags.advancedEnabled = flag(settings, "advancedEnabled");
		Flags.sectionsEnabled = flag(settings, "sectionsEnabled");
		Flags.extendedEnabled = flag(settings, "extendedEnabled");
		Flags.snsInviteEnabled = flag(settings, "snsInviteEnabled");
		FeatureSwitch.enabledBits = Long.parseLong(settings.getProperty("features", "0").trim());
	}

	private static boolean flag(Properties settings, String name) {
		return Boolean.parseBoolean(settings.getProperty(name, "false").trim());
	}
}
