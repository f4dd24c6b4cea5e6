/*
 * Keeps the notices received so far, filed by display type into popup, banner and interstitial
 * lists, and stores the interstitial ones as JSON in shared preferences under one key. addNotices
 * files each incoming notice, keeps only the first new banner and interstitial of a batch, saves,
 * and sets a badge for each kind that gained a notice. removeNotice takes one notice out and saves
 * again, and loadFromPrefs rebuilds the interstitial list from the stored JSON. Every interstitial
 * step, whether filing, saving or loading, runs only while Flags.strongNoticeEnabled is set.
 * Callers share one instance obtained through getInstance.
 */
package com.elmetia.notice;

import android.content.SharedPreferences;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceUtil;
import com.elmetia.core.AppContext;
import com.elmetia.core.BadgeManager;
import com.elmetia.core.Flags;
import com.elmetia.community.LikeRecord;
import com.elmetia.community.Notice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeArrayStack {

	
	/**
	 * Created by getInstance on its first call and returned by every later call.
	 */
	static NoticeArrayStack instance;

	ArrayList<LikeRecord> interstitialNotices = new ArrayList<LikeRecord>();
	ArrayList<LikeRecord> bannerNotices = new ArrayList<LikeRecord>();
	ArrayList<LikeRecord> popupNotices = new ArrayList<LikeRecord>();
	/**
	 * Message ids of every notice passed to addNotices, appended in arrival order; duplicates are
	 * kept.
	 */
	ArrayList<String> noticeIds = new ArrayList<String>();

	public boolean dirty = false;

	public static NoticeArrayStack getInstance() {
		if (instance == null) {
			instance = new NoticeArrayStack();
		}
		return instance;
	}

	/**
	 * Only interstitial notices are written, each cast to Notice and turned into JSON with toJSON.
	 * The array goes under "interstitial_notifications", the shape loadFromPrefs reads back.
	 */
	private void saveToPrefs() {
		if (Flags.strongNoticeEnabled) {
			SharedPreferences.Editor sp = PreferenceUtil.getEditor(AppContext.getContext());
			// An empty list deletes the key rather than storing an empty array, so a later
			// loadFromPrefs adds nothing. If serialization throws, the error is logged and the
			// editor is still committed.
			if (interstitialNotices.isEmpty()) {
				sp.remove("kt_strong_notice_info");
			} else {
				try {
					JSONObject notice_info = new JSONObject();
					JSONArray notifications = new JSONArray();
					for (LikeRecord notice : interstitialNotices) {
						notifications.put(((Notice) notice).toJSON());
					}
					notice_info.put("interstitial_notifications", notifications);
					sp.putString("kt_strong_notice_info", notice_info.toString());
				} catch (Exception e) {
					KTLog.d("KTNoticeArrayStack", "", e);
				}
			}
			PreferenceUtil.commit(sp);
		}
	}

	public void removeNotice(Notice notice) {
		if (notice != null) {
			noticeIds.remove(notice);
			// Display type 1 is a banner and 3 an interstitial; any other type leaves both lists
			// unchanged, but the stored interstitials are rewritten regardless.
			switch (notice.displayType) {
			case 1:
				bannerNotices.remove(notice);
				break;
			case 3:
				interstitialNotices.remove(notice);
				break;
			default:
				break;
			}

			// Saves the remaining interstitial notices.
			saveToPrefs();
			if (!dirty) {
				dirty = false;
			}
		}
	}

	public void addNotices(ArrayList<LikeRecord> notices) {
		if (notices != null) {
			ArrayList<LikeRecord> newBanners = new ArrayList<LikeRecord>();
			ArrayList<LikeRecord> newInterstitials = new ArrayList<LikeRecord>();
			boolean popupUpdated = false;
			boolean bannerUpdated = false;
			boolean interstitialUpdated = false;
			for (LikeRecord notice : notices) {
				noticeIds.add(((Notice) notice).messageId);

				// notice types: 0 popup, 1 banner, 3 interstitial
				switch (((Notice) notice).displayType) {
				case 0:
					popupNotices.add(notice);
					popupUpdated = true;
					break;
				case 1:
					newBanners.add(notice);
					bannerUpdated = true;
					break;
				case 3:
					if (Flags.strongNoticeEnabled) {
						newInterstitials.add(notice);
						interstitialUpdated = true;
					}
					break;
				default:
					break;
				}
			}

			// New banners go to the front, then the list is trimmed from the end to a single
			// entry. With [A] stored and [B, C] arriving, the list becomes [B, C, A], count is 2,
			// and two removals leave [B].
			if (!newBanners.isEmpty()) {
				bannerNotices.addAll(0, newBanners);
				// keep only the first notice
				int count = bannerNotices.size() - 1;
				for (int i = 0; i < count; i++) {
					bannerNotices.remove(bannerNotices.size() - 1);
				}
			}

			// Interstitials are trimmed the same way, so the first interstitial of the newest
			// batch is the only one kept.
			if (Flags.strongNoticeEnabled && !newInterstitials.isEmpty()) {
				interstitialNotices.addAll(0, newInterstitials);
				int count = interstitialNotices.size() - 1;
				for (int i = 0; i < count; i++) {
					interstitialNotices.remove(interstitialNotices.size() - 1);
				}
			}

			// The save runs after every non-null batch, even one that brought no interstitials.
			saveToPrefs();
			if (popupUpdated) {
				BadgeManager.setBadge(128, true);
			}
			if (bannerUpdated) {
				BadgeManager.setBadge(64, true);
			}
			if (interstitialUpdated) {
				BadgeManager.setBadge(32, true);
			}
		}
	}

	/**
	 * Parsed notices are appended to whatever interstitialNotices already holds, because the list
	 * is not cleared first. On a parse error, the error is logged and any entries added before it
	 * stay in the list.
	 */
	public void loadFromPrefs() {
		if (Flags.strongNoticeEnabled) {
			SharedPreferences sp = PreferenceUtil.getPreferences(AppContext.getContext());
			String info = sp.getString("kt_strong_notice_info", null);
			if (info != null) {
				try {
					JSONObject notice_info = new JSONObject(info);
					JSONArray unreportedRewards = notice_info.optJSONArray("interstitial_notifications");
					for (int i = 0, size = unreportedRewards.length(); i < size; i++) {
						Notice notice = new Notice();
						notice.fromJSON(unreportedRewards.optJSONObject(i), null);
						interstitialNotices.add(notice);
					}
				} catch (Exception e) {
					KTLog.d("KTNoticeArrayStack", "", e);
				}
			}
		}
	}
	
	/**
	 * Returns the live list, not a copy, so a caller's changes alter this stack directly.
	 */
	public ArrayList<LikeRecord> getInterstitialNotices(){
		return interstitialNotices;
	}
	
	public ArrayList<LikeRecord> getBannerNotices(){
		return bannerNotices;
	}
	
	/**
	 * Clears only the stored JSON; the in-memory lists keep their contents.
	 */
	public void clearPrefs() {
		PreferenceUtil.putString(AppContext.getContext(), "kt_strong_notice_info", null);
	}
}
