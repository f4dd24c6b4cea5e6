/*
 * Models a user profile that fromJSON fills from JSON, toJson writes back out, and merge combines
 * with a newer copy. merge keeps the current value unless the incoming one is non-empty or
 * positive, but copies four fields outright. The logged-in user's avatar is loaded lazily through
 * the avatar bitmap cache and announced with a "kt.avatar.changed" notification that carries the
 * bitmap. copy is a shallow field copy made through Object.clone.
 */
package com.elmetia.community;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapCallback;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTUser;
import com.elmetia.image.ImageViewLoader;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendModel implements FeedModel, LikeRecord, Cloneable {

	public String userToken;
	public String userId;
	public String username;
	public String nickname;

	public int gender = 0;
	public String email;
	public String headUrl;
	public String city;
	public int replyCount;
	public int friendCount;

	public int topicCount;
	public int topicFollowCount;
	public int beLikedCount;
	public int favoriteCount;
	public String loginCode;
	public int snsCount;
	public String platformLoginCode;
	public Hashtable<String, String> snsList = new Hashtable<String, String>();
	public String snsType = null;
	public boolean chatActive;

	private boolean avatarLoading;

	private Bitmap avatarBitmap;
	public long lastLikeDate;
	public long lastLikeDateMillis;
	public int password;
	public String loginUserId;
	public String phoneNumber;
	public String phoneRegionCode;
	public String label;
	public int score;

	/**
	 * Returns x unless it is zero or negative: (3, 5) gives 3, and (0, 5) or (-1, 5) gives 5.
	 */
	private static int firstPositive(int x, int y) {
		return x <= 0 ? y : x;
	}

	/**
	 * Falls back to s2 when s1 is null or "".
	 */
	private static String firstNonEmpty(String s1, String s2) {
		return TextUtils.isEmpty(s1) ? s2 : s1;
	}

	/**
	 * A null json gives a model with default values, because fromJSON skips null.
	 */
	public static final FriendModel parse(JSONObject json) {
		FriendModel user = new FriendModel();
		user.fromJSON(json, null);
		return user;
	}

	/**
	 * The avatarLoading flag, set under the object lock, stops a second request while one is
	 * pending, and both callbacks clear it so a later call can retry. The URL is sized to
	 * ImageConfig.avatarSize on both sides, and a null bitmap clears the flag without posting a
	 * notification.
	 */
	private synchronized void loadAvatar() {
		if (!avatarLoading && !TextUtils.isEmpty(headUrl)) {
			avatarLoading = true;
			BitmapHelper.getAvatarCache().loadBitmap(ImageViewLoader.sizedUrl(headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize),
					new BitmapCallback() {

						@Override
						public void onLoadFailed() {
							avatarLoading = false;
						}

						@Override
						public void onBitmapLoaded(Bitmap bitmap) {
							if (bitmap != null) {
								avatarBitmap = bitmap;
								Notification note = new Notification("kt.avatar.changed");
								note.obj = bitmap;
								NotificationCenter.postNotification(note);
							}
							avatarLoading = false;
						}
					});
		}
	}

	public FriendModel() {
		gender = 0;
	}

	@Override
	public String getId() {
		return userId;
	}

	/**
	 * Returns null when no account is stored for the given type.
	 */
	public String getSns(String type) {
		if (snsList != null && snsList.containsKey(type)) {
			return snsList.get(type);
		} else {
			return null;
		}
	}

	/**
	 * Example: if this.topicCount is 4 and fm.topicCount is 0, the result stays 4, while a
	 * non-empty fm.nickname replaces the current one. So a count cannot be lowered to zero by
	 * merging. userToken, snsList, snsType, the like dates, loginUserId, the phone fields, label,
	 * score and official are not touched, though snsCount is.
	 */
	public void merge(FriendModel fm) {
		if (fm == null) {
			return;
		}
		this.headUrl = firstNonEmpty(fm.headUrl, this.headUrl);
		this.nickname = firstNonEmpty(fm.nickname, this.nickname);
		this.beLikedCount = firstPositive(fm.beLikedCount, this.beLikedCount);
		this.favoriteCount = firstPositive(fm.favoriteCount, this.favoriteCount);
		this.topicCount = firstPositive(fm.topicCount, this.topicCount);
		this.city = firstNonEmpty(fm.city, this.city);
		this.replyCount = firstPositive(fm.replyCount, this.replyCount);
		this.email = firstNonEmpty(fm.email, this.email);
		this.friendCount = firstPositive(fm.friendCount, this.friendCount);
		this.gender = firstPositive(fm.gender, this.gender);
		this.password = firstPositive(fm.password, this.password);
		this.snsCount = firstPositive(fm.snsCount, this.snsCount);
		this.username = firstNonEmpty(fm.username, this.username);
		this.topicFollowCount = firstPositive(fm.topicFollowCount,
				this.topicFollowCount);
		this.userId = firstNonEmpty(fm.userId, this.userId);
		this.needPresentNickname = fm.needPresentNickname; // this field must be
															// overwritten, not
															// only positive or
															// non-empty
		this.newlyRegistered = fm.newlyRegistered; // overwrite this field
		this.chatActive = fm.chatActive; // overwrite this field
		this.platformLoginCode = fm.platformLoginCode; // overwrite this field
	}

	/**
	 * Booleans are written as 1 or 0, and fromJSON reads them back as "> 0". A null string field
	 * leaves its key out, because org.json's put removes the key for a null value. A JSONException
	 * is logged and the partly filled object is still returned.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("user_token", userToken);
			json.put("user_id", userId);
			json.put("nickname", nickname);
			json.put("username", username);
			json.put("gender", gender);
			json.put("email", email);
			json.put("head_url", headUrl);
			json.put("city", city);
			json.put("reply_count", replyCount);
			json.put("topic_count", topicCount);
			json.put("topic_follow_count", topicFollowCount);
			json.put("be_liked_count", beLikedCount);
			json.put("favorite_count", favoriteCount);
			json.put("password", password);
			// lastLikeDate is narrowed to int here.
			json.put("last_like_date", (int) lastLikeDate);
			json.put("login_user_id", loginUserId);
			json.put("count", friendCount);
			json.put("require_nickname", needPresentNickname ? 1 : 0);
			json.put("phone_number", phoneNumber);
			json.put("phone_regioncode", phoneRegionCode);
			json.put("platform_login_code", platformLoginCode);
			json.put("chat_active", chatActive ? 1 : 0);

			JSONObject snsJson = new JSONObject();
			Enumeration<String> iter = snsList.keys();
			while (iter.hasMoreElements()) {
				String key = iter.nextElement();
				snsJson.put(key, snsList.get(key));
			}
			json.put("sns_list", snsJson);
			json.put("sns_type", snsType);
		} catch (JSONException e) {
			KTLog.e("UserModel", "toJson failed", e);
		}

		return json;
	}

	/**
	 * Returns a new list that is empty when no accounts exist; its order follows the Hashtable and
	 * is not defined.
	 */
	public ArrayList<String> getSnsKeys() {
		Set<String> keyset = snsList.keySet();
		ArrayList<String> keys = new ArrayList<String>();
		if (keyset != null) {
			for (String k : keyset) {
				keys.add(k);
			}
		}
		return keys;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	/**
	 * Shallow copy: the copy shares snsList and the cached avatar bitmap with the original.
	 */
	public FriendModel copy() {
		FriendModel fm = null;
		try {
			fm = (FriendModel) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return fm;
	}

	public KTUser toKTUser() {
		KTUser user = new KTUser();
		user.setCity(this.city);
		user.setGender(this.gender);
		user.setHeaderUrl(this.headUrl);
		user.setNickname(this.nickname);
		user.setUserId(this.userId);
		user.setGameUserId(this.loginUserId);
		user.setNeedPresentNickname(this.needPresentNickname);
		return user;
	}

	/**
	 * Returns false when nobody is logged in. When someone is, the login user's userId must be
	 * non-null, because equals is called on it.
	 */
	public boolean isCurrentUser() {
		if (LoginManager.isLoggedIn()) {
			String cuid = LoginManager.getLoginUser().userId;
			return cuid.equals(userId);
		} else {
			return false;
		}
	}

	@Override
	public void fromJSON(JSONObject json, String key) {
		// A null json leaves every field unchanged; otherwise each field is overwritten, and
		// absent keys become "", 0 or false.
		if (json != null) {
			userId = json.optString("user_id");
			official = json.optInt("official") > 0;
			nickname = json.optString("nickname");
			if (!TextUtils.isEmpty(nickname))
				nickname = nickname.trim();
			username = json.optString("username");
			int gd = json.optInt("gender");
			// Values of 3 or more become 0, so 1 and 2 are kept; for example, 5 gives 0.
			gender = gd >= 3 ? 0 : gd;
			email = json.optString("email");
			headUrl = json.optString("head_url");
			needPresentNickname = json.optInt("require_nickname") > 0;

			city = json.optString("city");
			replyCount = json.optInt("reply_count");
			topicCount = json.optInt("topic_count");
			topicFollowCount = json.optInt("topic_follow_count");
			beLikedCount = json.optInt("be_liked_count");
			favoriteCount = json.optInt("favorite_count");
			lastLikeDate = json.optLong("last_like_date");
			// Seconds to milliseconds: 1500 gives 1500000.
			lastLikeDateMillis = lastLikeDate * 1000;
			userToken = json.optString("user_token");
			password = json.optInt("password");
			loginUserId = json.optString("login_user_id");
			phoneNumber = json.optString("phone_number");
			phoneRegionCode = json.optString("phone_regioncode");
			newlyRegistered = json.optInt("new_registered") > 0;

			platformLoginCode = json.optString("platform_login_code");
			chatActive = json.optInt("chat_active") > 0;
			label = json.optString("label");
			score = json.optInt("score");

			// A "friends" value that is not a JSON object throws ClassCastException; when the key
			// is absent, friendCount keeps its previous value.
			JSONObject friends = (JSONObject) json.opt("friends");
			if (friends != null) {
				friendCount = friends.optInt("count");
			}
			// The list is rebuilt from scratch, so accounts missing from this JSON are dropped;
			// only non-empty accounts are kept, and snsCount counts them.
			snsList.clear();

			snsType = json.optString("sns_type");
			JSONObject obj = json.optJSONObject("sns_list");
			if (obj != null) {
				// put all accounts into sns list
				if (obj.length() > 0) {
					Iterator<String> iter = obj.keys();
					while (iter.hasNext()) {
						String key1 = iter.next();
						String account = obj.optString(key1);
						if (!TextUtils.isEmpty(account)) {
							snsList.put(key1, account);
						}
					}
				}
			}
			snsCount = snsList.size();
		}
	}

	/**
	 * Returns null for any user other than the logged-in one. For the logged-in user, the first
	 * call starts the load and returns null, and the bitmap arrives through the notification.
	 */
	public Bitmap getAvatar() {
		if (isCurrentUser()) {
			if (avatarBitmap != null) {
				return avatarBitmap;
			} else {
				loadAvatar();
			}
		}

		return null;
	}

	public void clearAvatar() {
		avatarBitmap = null;
	}

	public boolean hasPassword() {
		return password > 0;
	}

	public boolean needPresentNickname;
	public boolean newlyRegistered;
	public boolean official;

	@Override
	public String toString() {
		return toJson().toString();
	}
}
