package com.elmetia.core;

import com.elmetia.community.Notice;
import com.elmetia.notice2.NoticeManager;
import com.elmetia.open.KTRewardItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The community SDK's run-time state: the panel and its overlay over the game, the user's last
 * actions, the notices to show and the rewards won for the game.
 */
public class CoreState {
	/** What the panel's root view answers to a touch: true keeps it from the game. */
	public static boolean touchConsumed;
	public static boolean panelOpen;
	public static boolean sharing;
	public static int mode;
	/** The bits of the actions the user took (2 writing a topic, 4 writing a reply). */
	public static int actions;
	public static final HashMap<String, Object> messageCache = new HashMap<String, Object>();
	public static final HashMap<String, Object> messageUserCache = new HashMap<String, Object>();
	/** The notices being shown, the first one next. */
	public static final ArrayList<Notice> activeNotices = new ArrayList<Notice>();
	/** The notices waiting, the newest last. */
	public static final ArrayList<Notice> pendingNotices = new ArrayList<Notice>();

	private static final CoreState instance = new CoreState();
	private static final OverlayState overlayState = new OverlayState();

	/** The rewards won, waiting for the game to take them. */
	public final ArrayList<KTRewardItem> rewards = new ArrayList<KTRewardItem>();

	/** Whether the SDK's window is over the game. */
	public static class OverlayState {
		public boolean shown;

		public void setShown(boolean shown) {
			this.shown = shown;
		}
	}

	public static CoreState getInstance() {
		return instance;
	}

	public static OverlayState getOverlayState() {
		return overlayState;
	}

	public static void setMode(int newMode) {
		mode = newMode;
	}

	public static void markAction(int action) {
		// Bits only accumulate, and nothing here clears them.
		actions |= action;
	}

	public static void setSharing(boolean isSharing) {
		sharing = isSharing;
	}

	/**
	 * A null list is ignored. Only this method holds the lock on rewards.
	 */
	public synchronized void addRewards(List<KTRewardItem> items) {
		if (items != null) {
			rewards.addAll(items);
		}
	}

	/** Moves the notice from the waiting ones to the shown ones and shows it. */
	public void showNotice(Notice notice) {
		// The notice is removed from the waiting list first, so it is never in both lists. remove
		// drops only the first occurrence.
		pendingNotices.remove(notice);
		// It goes in at index 0, ahead of the notices already shown, so it is the next one.
		activeNotices.add(0, notice);
		NoticeManager.show(0, null);
	}
}
