/*
 * Static helpers that let pages act on a topic and start topic sharing. The like, unlike,
 * favorite, unfavorite, delete and report actions first call
 * PageUtils.handleUserTokenExpiredDefault. When it allows them, they send a TopicApi request
 * tagged on the calling page and bracket it with the page's loading indicator. On success they
 * update the Topic in place and post a NotificationCenter event; when it does not allow them, the
 * like and favorite paths set a pending flag. The share helpers open the publish page through
 * intent extras, report whether a share action is still unhandled, and build a suggestion popup
 * from search history plus server keyword tips.
 */
package com.elmetia.topic;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.elmetia.community.FriendModel;
import com.elmetia.community.SearchRecord;
import com.elmetia.community.Topic;
import com.elmetia.community.TopicTipsResult;
import com.elmetia.core.AppContext;
import com.elmetia.core.FeatureSwitch;
import com.elmetia.core.Flags;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.core.panel.PopupMenuUtil;
import com.elmetia.open.KTError;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.Res;
import com.elmetia.tools.Toaster;
import com.elmetia.api.topic.TopicApi;
import com.elmetia.ui.Dialogs;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.MenuEntry;
import com.elmetia.widget.menu.MenuPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Topic actions (like, favorite, delete, report) and share helpers.
 */
public class TopicActions {

    /**
     * Last text passed to shareWithSuggestions, trimmed. The network callback reads it when the
     * tips arrive, so a later call with empty text makes an earlier response dismiss the popup
     * instead of showing it.
     */
    private static String shareText;

    /**
     * Set when a like or favorite is refused for want of login, so it waits on the login; cleared
     * when the login is cancelled.
     */
    private static boolean likePending, favoritePending;

    public static boolean isLikePending() {
        return likePending;
    }

    public static boolean isFavoritePending() {
        return favoritePending;
    }

    /**
     * Resets both flags together; none of the actions below ever clears them.
     */
    public static void clearPending() {
        likePending = false;
        favoritePending = false;
    }

    /**
     * Shows the official badge and colors the nickname of the given user.
     */
    public static void applyThemeState(Context context, View view, FriendModel user) {
        // A null view or user leaves the view untouched; otherwise context must be non-null,
        // because its resources are read before the nickname view is checked.
        if (view == null || user == null) {
            return;
        }
        View v = view.findViewById(Res.IdRes.official_badge);
        if (v != null) {
            v.setVisibility(user.official ? View.VISIBLE : View.GONE);
        }
        // Like the badge, the nickname is optional: the cells pass views that hold neither.
        TextView tv = (TextView)view.findViewById(Res.IdRes.nickname);
        Resources resource = context.getResources();

        if (tv != null) {
            tv.setTextColor(user.official ? resource.getColor(Res.ColorRes.nickname_official)
                    : resource.getColor(Res.ColorRes.nickname_normal));
        }

    }

    public static void reportTopic(Context context, Topic topic,
            final LifeCyclePage page) {
        // The report page opens only when handleUserTokenExpiredDefault returns true; unlike like
        // and favorite, no pending flag is set otherwise.
        if (PageUtils.handleUserTokenExpiredDefault(page)) {
            HashMap params = new HashMap();

            // The report page gets the topic id under reportId and the fixed type reportTopic in a
            // raw map.
            params.put("reportId", topic.topicId);
            params.put("type", "reportTopic");

            page.openPage(context,
                    new ReportReasonController(context, null, params));
        }

    }

    public static void openTopic(long topicId) {
        Intent intent = new Intent();
        intent.putExtra("standalone-mode", true);
        // Only the id is filled in; the reply page receives this bare Topic under the model key
        // and runs with standalone-mode set to true.
        Topic topic = new Topic();
        topic.topicId = topicId;
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("model", topic);

        PanelManager.openWithPage(new TopicReplyPage(AppContext.getContext(), intent, p));
    }

    /**
     * Opens the publish page with a screenshot attached.
     * 
     * @param description
     */
    public static void shareScreenshot(String description) {
        // Needs both the global flag and feature switch 2048; shareImage checks only the global
        // flag.
        if (!Flags.enabled) {
            return;
        }

        if (!FeatureSwitch.isEnabled(2048L)) {
            return;
        }

        // TopicDetailController reads these extras in its constructor; with screenshot set, it
        // captures the screen after a short delay instead of loading a file.
        Intent intent = new Intent();
        intent.putExtra("ui-description", description);
        intent.putExtra("standalone-mode", true);
        intent.putExtra("screenshot", true);
        PanelManager.openWithPage(new TopicDetailController(AppContext.getContext(),
                intent, new HashMap<String, Object>()));
    }

    /**
     * Opens the publish page with the given image attached.
     * 
     * @param imagePath
     *            The image located at local file system.
     * @param description
     */
    public static void shareImage(String imagePath, String description) {
        if (!Flags.enabled) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("ui-description", description);
        intent.putExtra("standalone-mode", true);
        // TopicDetailController decodes ui-path on a worker thread; screenshot stays false here,
        // so the path is the one used.
        intent.putExtra("ui-path", imagePath);
        PanelManager.openWithPage(new TopicDetailController(AppContext.getContext(),
                intent, new HashMap<String, Object>()));
    }

    public static void shareWithSuggestions(final View view,
            final LifeCyclePage lifePage, String text,
            ActionMenu.MenuActionListener listener) {
        // The text is stored before any check, so the pending callback of an earlier call sees
        // this newer value.
        shareText = text;
        if (!TextUtils.isEmpty(shareText)) {
            shareText = shareText.trim();

            // Suggestions are fetched only in portrait; in landscape the call returns without
            // touching any open popup.
            if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Length is tested after trimming, so text made only of spaces, such as "  ",
                // dismisses the popup instead of querying.
                if (shareText.length() >= 1) {

                    // Local matches are computed before the request and captured for the callback.
                    final ArrayList<SearchRecord> filtereds = filterSuggestions(shareText);

                    // The server gets the untrimmed text and the string 5, while local matching
                    // used the trimmed copy.
                    lifePage.addRequestTag(TopicApi.getKeywordTips(text, "5",
                            new KTNetRequestListener() {

                                @Override
                                public void onNetRequestComplete(
                                        KTNetRequest req, boolean success,
                                        Object result, Object error) {

                                    // A failed request changes nothing, and any popup already
                                    // shown stays as it was.
                                    if (success) {
                                        TopicTipsResult r = (TopicTipsResult)result;
                                        // A null result still shows the history matches, since
                                        // showShareSheet skips a null server list.
                                        final ArrayList<SearchRecord> remoteSuggestions = r != null ? r.suggestions
                                                : null;
                                        if (!TextUtils.isEmpty(shareText)) {
                                            showShareSheet(view, filtereds,
                                                    remoteSuggestions, listener);
                                        }
                                        else {
                                            PopupMenuUtil.dismissPopupMenu();
                                        }
                                    }
                                }

                            }));
                }
                else {
                    PopupMenuUtil.dismissPopupMenu();
                }
            }
        }
        else {
            PopupMenuUtil.dismissPopupMenu();
        }
    }

    /**
     * True only while the panel intent carries this action and PanelManager has not marked it
     * handled; after clearPendingShares it returns false.
     */
    public static boolean hasPendingShareImage() {
        final Intent intent = PanelManager.getIntent();
        final String action = intent.getStringExtra("action");
        return "ui-action-share-image".equals(action)
                && !PanelManager.isActionHandled("ui-action-share-image");
    }

    public static boolean hasPendingShareScreenshot() {
        final Intent intent = PanelManager.getIntent();
        final String action = intent.getStringExtra("action");
        return "ui-action-share-screenshot".equals(action)
                && !PanelManager.isActionHandled("ui-action-share-screenshot");
    }

    /**
     * Marks both share actions handled, so hasPendingShareImage and hasPendingShareScreenshot
     * return false afterwards. ShareTopicPage calls this on pause, and TopicDetailController calls
     * it once its view is built.
     */
    public static void clearPendingShares() {
        PanelManager.markActionHandled("ui-action-share-screenshot");
        PanelManager.markActionHandled("ui-action-share-image");
    }

    public static void favoriteTopic(Context context, final Topic topic,
            final LifeCyclePage page) {
        // startLoading here is balanced by stopLoading as the first step of the callback, on
        // success and failure alike.
        if (PageUtils.handleUserTokenExpiredDefault(page)) {
            page.startLoading();
            page.addRequestTag(TopicApi.favoriteTopic(topic.topicId,
                    new KTNetRequestListener() {

                        @Override
                        public void onNetRequestComplete(KTNetRequest req,
                                boolean success, Object result, Object error) {
                            page.stopLoading();
                            if (success) {
                                // The caller's Topic is changed in place and sent as the
                                // notification object, so listeners see the same counts; for
                                // example, favoriteCount 4 becomes 5.
                                topic.favoriteCount++;
                                topic.favorited = true;
                                Notification n = new Notification(
                                        "kt.favoritedtopic");
                                n.obj = topic;
                                NotificationCenter.postNotification(n);
                            }
                            else {
                                KTError t = (KTError)error;
                                Toaster.show(t.description);
                            }
                        }

                    }));
        } else {
            // Without a usable token nothing is sent; favoritePending records the refusal, and
            // isFavoritePending exposes it until clearPending.
            favoritePending = true;
        }
    }

    public static void unfavoriteTopic(Context context, final Topic topic,
            final LifeCyclePage page) {
        if (PageUtils.handleUserTokenExpiredDefault(page)) {
            page.startLoading();
            page.addRequestTag(TopicApi.unfavoriteTopic(topic.topicId,
                    new KTNetRequestListener() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest req,
                                boolean success, Object result, Object error) {
                            page.stopLoading();
                            if (success) {
                                // Mirrors favoriteTopic: the count drops by one, say from 5 to 4,
                                // and favorited becomes false.
                                topic.favoriteCount--;
                                topic.favorited = false;
                                Notification n = new Notification(
                                        "kt.unfavoritedtopic");
                                n.obj = topic;
                                NotificationCenter.postNotification(n);
                            }
                            else {
                                KTError t = (KTError)error;
                                Toaster.show(t.description);
                            }
                        }
                    }));

        } else {
            // The unfavorite path sets the same favoritePending flag as favoriteTopic.
            favoritePending = true;
        }
    }

    public static void deleteTopic(Context context, final Topic topic,
            final LifeCyclePage page) {
        if (PageUtils.handleUserTokenExpiredDefault(page)) {
            // Nothing is sent until the user confirms the dialog; the request id is tagged on the
            // page only inside that click.
            Dialogs.showSimpleDialog(context, null,
                    context.getString(Res.ResString.confirm_delete_topic),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            page.startLoading();
                            int requestId = TopicApi
                                    .deleteTopic(topic.topicId,
                                            new KTNetRequestListener() {

                                                @Override
                                                public void onNetRequestComplete(
                                                        KTNetRequest req,
                                                        boolean success,
                                                        Object result,
                                                        Object error) {
                                                    page.stopLoading();
                                                    if (success) {
                                                        // Unlike the like and favorite events, this
                                                        // notification carries no topic object.
                                                        NotificationCenter
                                                                .postNotification(new Notification(
                                                                        "kt.deletedtopic"));
                                                    }
                                                    else {
                                                        // Failures go through PageUtils.showErrorToast
                                                        // instead of the KTError cast used by the other
                                                        // actions.
                                                        PageUtils
                                                                .showErrorToast(error);
                                                    }
                                                }
                                            });
                            page.addRequestTag(requestId);
                        }
                    }, true);
        }
    }

    public static void likeTopic(Context context, final Topic topic,
            final LifeCyclePage page) {
        if (PageUtils.handleUserTokenExpiredDefault(page)) {
            page.startLoading();
            // The like API takes the id as a string, while favorite, unfavorite and delete pass it
            // as a number.
            page.addRequestTag(TopicApi.likeTopic(String.valueOf(topic.topicId),
                    new KTNetRequestListener() {

                        @Override
                        public void onNetRequestComplete(KTNetRequest req,
                                boolean success, Object result, Object error) {
                            page.stopLoading();
                            if (success) {
                                // The count rises by one in place, for example from 9 to 10, and
                                // the updated Topic is posted with kt.likedtopic.
                                topic.likeCount++;
                                topic.liked = true;
                                Notification n = new Notification(
                                        "kt.likedtopic");
                                n.obj = topic;
                                NotificationCenter.postNotification(n);
                            }
                            else {
                                KTError t = (KTError)error;
                                Toaster.show(t.description);
                            }
                        }

                    }));
        } else {
            // The request is not sent and likePending is set; unlikeTopic sets the same flag.
            likePending = true;
        }
    }

    public static void unlikeTopic(Context context, final Topic topic,
            final LifeCyclePage page) {
        if (PageUtils.handleUserTokenExpiredDefault(page)) {
            page.startLoading();
            page.addRequestTag(TopicApi.unlikeTopic(
                    String.valueOf(topic.topicId),
                    new KTNetRequestListener() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest req,
                                boolean success, Object result, Object error) {
                            page.stopLoading();
                            if (success) {
                                topic.likeCount--;
                                topic.liked = false;
                                Notification n = new Notification(
                                        "kt.unlikedtopic");
                                n.obj = topic;
                                NotificationCenter.postNotification(n);
                            }
                            else {
                                KTError t = (KTError)error;
                                Toaster.show(t.description);
                            }
                        }
                    }));

        } else {
            likePending = true;
        }
    }

    /**
     * Returns at most two search history entries containing the given text.
     */
    private static ArrayList<SearchRecord> filterSuggestions(String text) {
        // Returns null when the stored history is null, and an empty list when text is empty or
        // nothing matches.
        ArrayList<SearchRecord> result = null;
        ArrayList<SearchRecord> his = SearchHistory.getSearchHistory(AppContext
                .getContext());
        if (his != null) {
            result = new ArrayList<SearchRecord>();
            Iterator<SearchRecord> i = his.iterator();
            while (i.hasNext()) {
                SearchRecord e = i.next();
                // Matching is a case-sensitive substring test. Take the history cat, Catalog,
                // concat, dog with text cat: the result is cat and concat, and the loop then stops
                // at the limit of two.
                if (!TextUtils.isEmpty(text) && e.keyword.contains(text)) {
                    result.add(e);
                    if (result.size() == 2) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    private static void showShareSheet(View v,
            ArrayList<SearchRecord> historySuggestions,
            ArrayList<SearchRecord> remoteSuggestions,
            ActionMenu.MenuActionListener listener) {
        Context context = AppContext.getContext();
        final MenuPopup menu = new MenuPopup(context);
        // count limits the history entries to two with non-empty keywords; empty keywords are
        // skipped without counting.
        int count = 0;
        if (historySuggestions != null) {
            for (int i = 0; i < historySuggestions.size(); i++) {
                String text = historySuggestions.get(i).keyword;
                if (!TextUtils.isEmpty(text)) {
                    MenuEntry entry = new MenuEntry(context);
                    entry.setTitle(text);
                    entry.setIcon(Res.DrawableRes.ic_search_history);
                    menu.addItem(entry);
                    count++;
                    if (count == 2) {
                        break;
                    }
                }
            }
        }
        if (remoteSuggestions != null) {
            // count restarts for the server list, which may add up to five new titles, so the menu
            // holds at most seven entries.
            count = 0;
            for (int i = 0; i < remoteSuggestions.size(); i++) {
                String text = remoteSuggestions.get(i).keyword;
                if (!TextUtils.isEmpty(text)) {
                    boolean duplicated = false;
                    MenuEntry currentEntry;
                    // Each server keyword is compared with every title already in the menu, from
                    // history and server alike. For example, history cat with server cat, cats,
                    // cats adds only cats.
                    for (int j = 0; j < menu.size(); j++) {
                        currentEntry = menu.getItem(j);
                        if (currentEntry.getTitle().equals(text)) {
                            duplicated = true;
                            break;
                        }
                    }
                    if (!duplicated) {
                        MenuEntry e = new MenuEntry(context);
                        e.setTitle(text);
                        e.setIcon(Res.DrawableRes.ic_search_suggestion);
                        menu.addItem(e);
                        count++;
                    }

                    // Duplicates do not count toward the five, so the loop may read more than five
                    // server items to fill the menu.
                    if (count == 5) {
                        break;
                    }
                }
            }
        }
        // With nothing to show, any popup left from an earlier call is dismissed instead of an
        // empty one appearing.
        if (menu.size() == 0) {
            PopupMenuUtil.dismissPopupMenu();
            return;
        }
        final PopupMenuUtil.PopupMenuParams p = new PopupMenuUtil.PopupMenuParams();
        p.menu = menu;
        p.fitWidth = true;
        p.anchor = v;
        p.listener = listener;
        p.dismissOnTouch = false;
        // The context from AppContext is cast to Activity, so it must be one when this runs.
        PopupMenuUtil.showPopupMenu((Activity)context, p);

    }
}
