/*
 * Shows a user's profile from a FriendModel and refreshes it from the server. onViewCreated draws
 * the model at once and then calls loadProfile, whose result is merged into the same model and
 * drawn again by showProfile. onClick hands that model object on to each list page it opens, so
 * those pages share it with this one. Setting the static needsRefresh makes the next onResume
 * reload instead of only redrawing.
 */
package com.elmetia.profile;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.account.api.AccountApi;
import com.elmetia.community.FriendModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.R;

import java.util.HashMap;

/**
 * A user's profile, the FriendModel given under "model": avatar, nickname as the title, and the
 * numbers of friends, likes, topics and favourite topics, each opening its list. Your own profile
 * (intent extra "is_myprofile") also opens the settings and has no close button. The profile is
 * fetched from the server when the page opens, and again when it comes back into view after
 * needsRefresh was set.
 */
public class UserProfilePage extends LifeCyclePage {
	/**
	 * Static, so it is shared by every open profile page; whichever page resumes first clears it
	 * and reloads.
	 */
	public static boolean needsRefresh;

	private FriendModel model;
	private boolean isMyProfile;
	private ImageViewLoader avatarLoader;

	public UserProfilePage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		// params must hold a FriendModel under "model", because the header and every redraw read
		// its fields.
		model = (FriendModel) params.get("model");
		// A null intent counts as someone else's profile.
		isMyProfile = intent != null && intent.getBooleanExtra("is_myprofile", false);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.user_profile_page;
	}

	@Override
	protected View createHeaderView(Context context) {
		DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
		params.showCloseButton = !isMyProfile;
		params.titleText = model.nickname;
		return DialogViewFactory.buildDialogView(context, this, params);
	}

	@Override
	protected int[] getClickableIds() {
		return new int[] { R.id.user_profile_friends, R.id.user_profile_likes, R.id.user_profile_topics,
				R.id.user_profile_favorites, R.id.user_profile_settings };
	}

	@Override
	protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		// The loader must exist before showProfile, which loads the avatar through it.
		avatarLoader = new ImageViewLoader((ImageView) contentView.findViewById(R.id.user_profile_avatar),
				BitmapHelper.getAvatarCache());
		avatarLoader.setPlaceholder(R.drawable.default_avatar);
		contentView.findViewById(R.id.user_profile_settings).setVisibility(isMyProfile ? View.VISIBLE : View.GONE);
		showProfile();
		showContent();
		// Cleared here since loadProfile already fetches fresh data; a flag left set would make
		// onResume fetch again.
		needsRefresh = false;
		loadProfile();
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// Shown again after a page opened from here closed: that page may have changed the user.
		if (needsRefresh) {
			needsRefresh = false;
			loadProfile();
		} else {
			// Redraws from the model, which pages opened from here share and may have changed.
			showProfile();
		}
	}

	private void loadProfile() {
		startLoading();
		addRequestTag(AccountApi.getProfile(model.userId, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object error) {
				// The answer can arrive after the page has closed, and its views are then left
				// alone.
				if (!isDestroyed()) {
					stopLoading();
					if (success) {
						// Merged into the shared model, so the pages that hold it see the new
						// values too.
						model.merge((FriendModel) data);
						showProfile();
					} else {
						PageUtils.showErrorToast(error);
					}
				}
			}
		}));
	}

	private void showProfile() {
		// The title is set here as well as in the header, since a merge may change the nickname.
		View view = getContentView();
		((TextView) view.findViewById(R.id.elmetia_dialog_title)).setText(model.nickname);
		// Without a head URL, the placeholder set in onViewCreated stays; the URL asks for
		// ImageConfig.avatarSize on both sides.
		if (!TextUtils.isEmpty(model.headUrl)) {
			avatarLoader.loadImage(ImageViewLoader.sizedUrl(model.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize),
					view.findViewById(R.id.user_profile_avatar));
		}
		showCount(R.id.user_profile_friends, isMyProfile ? R.string.myUserListTitle : R.string.userListTitle, model.friendCount);
		showCount(R.id.user_profile_likes, R.string.likesTitle, model.beLikedCount);
		showCount(R.id.user_profile_topics, R.string.userTopicsTitle, model.topicCount);
		showCount(R.id.user_profile_favorites, R.string.favoriteTopicsTitle, model.favoriteCount);
	}

	private void showCount(int viewId, int titleRes, int count) {
		TextView view = (TextView) getContentView().findViewById(viewId);
		// For example, a title "Friends" with count 12 shows as "Friends (12)".
		view.setText(getHostContext().getString(titleRes) + " (" + count + ")");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Context context = getHostContext();
		Intent intent = new Intent();
		// Every page opened here gets the same flag and the same model object, not a copy.
		intent.putExtra("is_myprofile", isMyProfile);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("model", model);
		if (id == R.id.user_profile_friends) {
			openPage(context, new ProfileListPage(context, intent, params));
		} else if (id == R.id.user_profile_likes) {
			openPage(context, new UserLikesPage(context, intent, params));
		} else if (id == R.id.user_profile_topics) {
			openPage(context, new ProfileTopicsController(context, intent, params));
		} else if (id == R.id.user_profile_favorites) {
			openPage(context, new FavoriteTopicPage(context, intent, model.userId));
		} else if (id == R.id.user_profile_settings) {
			openPage(context, new AccountSettingsPage(context, null));
		}
	}

	@Override
	public void onDestroy(Context context) {
		// Null when the view was never created, since onViewCreated makes the loader.
		if (avatarLoader != null) {
			avatarLoader.release();
		}
		super.onDestroy(context);
	}
}
