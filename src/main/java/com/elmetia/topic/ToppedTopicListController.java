/*
 * Shows a list of topped topics in a dialog-style page. When the view is created, it loads the
 * first page of topped topics, fills the list straight away, then fetches summaries for the same
 * topic ids and rebuilds the list with the merged state. Each build saves the comma-joined topic
 * ids in preferences and posts a read notification. Requests go through addRequestTag, so
 * LifeCyclePage can cancel them, and startLoading/stopLoading drive the delayed indicator.
 */
package com.elmetia.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyboardUtil;
import com.lanvotec.util.PreferenceUtil;
import com.elmetia.api.topic.TopicApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.feed.PostItem;
import com.elmetia.community.LikeListResponse;
import com.elmetia.community.LikeRecord;
import com.elmetia.community.Topic;
import com.elmetia.open.KTError;
import com.elmetia.res.Res;
import com.elmetia.tools.Toaster;

import java.util.ArrayList;
import java.util.HashMap;

public class ToppedTopicListController extends TopicListPage implements FeedPage {
    /**
     * Public and static, so one value is shared by every instance; onViewCreated and loadPageData
     * both load this page number.
     */
    public static int startPage = 0;
    /**
     * Text inside the empty-state footer added in onViewCreated; each load result chooses its
     * message.
     */
    private TextView emptyHintView;

    public ToppedTopicListController(Context context, Intent intent, HashMap<String, Object> viewState) {
        super(context, intent, viewState);
    }

    /**
     * Each record is cast to Topic and wrapped in a PostItem, and the topic ids are joined with
     * commas, saved and announced as read. Ids 5 and 9 give "5,9,", trimmed to "5,9"; no records
     * save an empty string.
     */
    private ArrayList<BaseListItem> buildTopicItems(ArrayList<LikeRecord> records) {
        int total = records == null ? 0 : records.size();
        ArrayList<BaseListItem> items = new ArrayList<BaseListItem>();
        int i;
        String ids = "";
        Topic topic;
        for (i = 0; i < total; i++) {
            topic = (Topic) records.get(i);
            items.add(new PostItem(this, topic));
            ids += topic.topicId + ",";
        }
        saveToppedIds(ids.length() > 0 ? ids.substring(0, ids.length() - 1) : ids);
        // Posted on every build, the empty one included.
        NotificationCenter.postNotification(new Notification("kt.toppedtopics.read"));

        return items;
    }

    /**
     * Gives the list an ItemAdapter with no items, so the list has an adapter before any data
     * arrives. This method is separate from LifeCyclePage's private method of the same name, which
     * still binds the click ids.
     */
    private void bindClickListeners(View view) {
        Activity ac = (Activity) getHostContext();
        listView.setAdapter(new ItemAdapter(ac, listView, null));
    }

    /**
     * Static synchronized, so calls from every instance take the class lock one at a time.
     */
    private static synchronized void saveToppedIds(String ids) {
        PreferenceUtil.putString(AppContext.getContext(), "kt_readed_topic_topped_ids", ids);
    }

    /**
     * With no topics, the empty list is shown at once. Otherwise summaries are fetched for the
     * joined ids and merged into the same Topic objects before the list is rebuilt.
     */
    private void refreshSummaries(final ArrayList<LikeRecord> topics, final int reqPage) {
        int total = topics == null ? 0 : topics.size();
        if (total == 0) {
            showTopics(buildTopicItems(topics), reqPage);
        } else {
            int i;
            String ids = "";
            for (i = 0; i < total; i++) {
                ids += ((Topic) topics.get(i)).topicId + ",";
            }
            ids = ids.length() > 0 ? ids.substring(0, ids.length() - 1) : ids;

            // Copy of the topic count for the listener; the listener's own total is the size of
            // the summary list.
            final int _total = total;

            // The tag is recorded so that onDestroy or the panel's cancel can stop the request.
            addRequestTag(TopicApi.getTopicSummaries(ids, new KTNetRequestListener() {

                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object data,
                        Object errorInfo) {
                    stopLoading();
                    if (success) {
                        LikeListResponse response = (LikeListResponse) data;
                        if (response != null) {
                            ArrayList<LikeRecord> likeRecords = response.getItems();
                            Topic topic;
                            Topic.TopicState tlr;
                            int total = 0;
                            // For each topic, the first summary state with an equal topicId is
                            // applied to it, and topics without one keep their values; topics 5
                            // and 9 with a state only for 9 update topic 9 alone.
                            for (int i = 0; i < _total; i++) {
                                topic = (Topic) topics.get(i);
                                total = likeRecords == null ? 0 : likeRecords.size();
                                for (int j = 0; j < total; j++) {
                                    if (topic.topicId == ((Topic.TopicState) likeRecords.get(j)).topicId) {
                                        tlr = (Topic.TopicState) likeRecords.get(j);
                                        tlr.applyTo(topic);
                                        break;
                                    }
                                }
                            }
                            // buildTopicItems runs again here, so the ids are saved and the read
                            // notification posted a second time.
                            showTopics(buildTopicItems(topics), reqPage);
                        }
                    } else {
                        // On failure, the error code is logged and its description shown as a
                        // toast, and the list keeps its current items.
                        KTError error = (KTError) errorInfo;
                        KTLog.d("KTTopicListController", "topicSummaries failed, errorCode = " + error.code);
                        Toaster.show(error.description);
                    }
                }
            }));
        }
    }

    /**
     * Does nothing while listView is null. When hasNoItems(reqPage) holds, a new adapter replaces
     * the old one; otherwise the items are appended to the list's existing adapter.
     */
    private void showTopics(ArrayList<BaseListItem> baseList, int reqPage) {
        ItemAdapter adapter = null;
        if (listView == null) {
            return;
        }

        if (hasNoItems(reqPage)) {
            adapter = new ItemAdapter(getHostContext(), listView, baseList);
            listView.setAdapter(adapter);
        } else {
            adapter = ItemAdapter.from(listView);
            int total = baseList == null ? 0 : baseList.size();
            BaseListItem item = null;
            for (int i = 0; i < total; i++) {
                item = baseList.get(i);
                // Each item is added to the adapter; refresh() is called once after the loop,
                // not per item.
                adapter.addItem(item);
            }
            adapter.refresh();
        }
    }

    private void loadToppedTopics(final int page) {
        addRequestTag(TopicApi.getToppedTopics(page, 0, 15,
                new KTNetRequestListener() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success, Object data,
                            Object errorInfo) {
                        // The pull-to-refresh and the loading indicator are ended for both
                        // outcomes before the result is handled.
                        getRefreshView().finishRefresh();
                        stopLoading();
                        if (success) {
                            LikeListResponse response = (LikeListResponse) data;
                            if (response != null) {
                                ArrayList<LikeRecord> records = response.getItems();
                                // A null or empty record list shows the disabled hint, and any
                                // records show the topped hint.
                                if (records == null) {
                                    emptyHintView.setText(AppContext.getContext().getString(
                                            Res.ResString.KT_TOPIC_TOPPED_DISABLED_HINT));
                                } else if (records.size() > 0) {
                                    emptyHintView.setText(AppContext.getContext().getString(Res.ResString.KT_TOPIC_TOPPED_HINT));
                                } else {
                                    emptyHintView.setText(AppContext.getContext().getString(
                                            Res.ResString.KT_TOPIC_TOPPED_DISABLED_HINT));
                                }
                                // The list is filled at once with the raw records, then
                                // refreshSummaries updates it, both with page 0.
                                showTopics(buildTopicItems(records), 0);
                                refreshSummaries(records, 0);
                            }
                            // The content is revealed on any success, even when the response is
                            // null.
                            showContent();
                        } else {
                            KTError error = (KTError) errorInfo;
                            KTLog.d("KTTopicListController", "getTopicTopped failed, errorCode = " + error.code);
                            Toaster.show(error.description);
                            // On failure, the content is still revealed through showEmptyState
                            // after the error toast.
                            showEmptyState();
                        }
                    }
                }));
    }

    @Override
    protected View createHeaderView(Context context) {
        // The header is a dialog-style bar with a title and a close button.
        DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
        params.showCloseButton = true;
        params.titleText = context.getString(Res.ResString.KT_TOPIC_TOPPED_TITLE);
        return DialogViewFactory.buildDialogView(context, this, params);
    }

    @Override
    protected void onViewCreated(Context context, View contentView) {
        // The base setup runs first and binds the click ids and the refresh listener; then the
        // empty footer is added, the empty adapter set, the delayed indicator scheduled and the
        // first load started.
        super.onViewCreated(context, contentView);
        Activity ac = (Activity) getHostContext();
        View emptyView = ac.getLayoutInflater().inflate(Res.LayoutRes.KT_TOPIC_LIST_EMPTY, null);
        emptyHintView = (TextView) emptyView.findViewById(Res.IdRes.ID_EMPTY_VIEW_STATE);
        listView.addFooterView(emptyView);
        bindClickListeners(contentView);
        startLoading();
        loadToppedTopics(startPage);
    }

    @Override
    public void onNotification(Notification notification) {
        super.onNotification(notification);
    }

    @Override
    public void onItemAction(BaseListItem item, int eventType, Object data) {
        super.onItemAction(item, eventType, data);
    }

    @Override
    public int[] getClickableIds() {
        // LifeCyclePage.bindClickListeners wires both ids to onClick with a TouchListener.
        return new int[] {Res.IdRes.ID_CLOSEBTN, Res.IdRes.KT_HEADER_BACK_TOPPED_TOPIC};
    }

    @Override
    public void onResume(Context context) {
        // Hides the keyboard before the base resume, which replays the queued notifications.
        KeyboardUtil.hideKeyboard(getContentView());
        super.onResume(context);
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

    @Override
    protected View createRootView(Context context) {
        View rootView = super.createRootView(context);

        // listView is taken from the finished tree by its topic_list id.
        listView = (ListView) rootView.findViewById(Res.IdRes.topic_list);
        PageUtils.clearFocusOnScroll(listView);
        return rootView;
    }

    @Override
    protected void loadPageData() {
        // Reloads from startPage, the same page that the first load used.
        loadToppedTopics(startPage);
    }

    /**
     * Adds the shared footer each time this is called; hideLoadMoreFooter removes it again.
     */
    @Override
    protected boolean showLoadMoreFooter() {
        View footerView = getFooterView();
        listView.addFooterView(footerView);
        return true;
    }

    @Override
    protected boolean hideLoadMoreFooter() {
        // Removes the footer that showLoadMoreFooter added; both methods report true.
        listView.removeFooterView(getFooterView());
        return true;
    }

    @Override
    public void onRefreshed() {
        KTLog.v("KTTopicListController", "TopicList refresh...");
        super.onRefreshed();
        // Hands the reload to reloadPage, then hides the keyboard.
        reloadPage();
        KeyboardUtil.hideKeyboard(getContentView());
    }

    @Override
    public void onClick(View v) {

    }
}
