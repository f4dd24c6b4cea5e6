/*
 * Base for pages that list topics, keeping the list current through NotificationCenter and routing
 * per-item actions to other pages and TopicActions. Topic creation, topic deletion and new replies
 * reload the whole page. Reply deletions and like and favorite changes instead find the matching
 * row by its topic id string and pass it an action code, updating it in place. onItemAction maps
 * codes sent by list items to opening the author, opening TopicReplyPage, viewing an image,
 * composing a reply, liking, favoriting or showing a report/delete menu. createRootView stores
 * listView, which the row lookups and the load-more footer methods rely on.
 */
package com.elmetia.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.core.panel.ListPage;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PopupMenuUtil;
import com.elmetia.community.Reply;
import com.elmetia.community.Topic;
import com.elmetia.res.R;
import com.elmetia.tools.Toaster;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.MenuPopup;

import java.util.HashMap;

public abstract class TopicListPage extends ListPage implements FeedPage {
    protected ListView listView;

    public TopicListPage(Context host, Intent open, HashMap<String, Object> data) {
        super(host, open, data);
        
        // Registered for the page's lifetime; onNotification dispatches on these names.
        NotificationCenter.addObserver(this, "kt.deletedtopic");
        NotificationCenter.addObserver(this, "kt.createdtopic");
        NotificationCenter.addObserver(this, "kt.login.cancel");
        NotificationCenter.addObserver(this, "kt.createdreply");
        NotificationCenter.addObserver(this, "kt.deletedreply");
        NotificationCenter.addObserver(this, "kt.toppedtopics.read");
        NotificationCenter.addObserver(this, "kt.scrollup");
        NotificationCenter.addObserver(this, "kt.scrolldown");
        
        NotificationCenter.addObserver(this, "kt.favoritedtopic");
        NotificationCenter.addObserver(this, "kt.unfavoritedtopic");
        
        NotificationCenter.addObserver(this, "kt.likedtopic");
        NotificationCenter.addObserver(this, "kt.unlikedtopic");
    }

    @Override
    public void onNotification(Notification notification) {
        if (notification.matchesName("kt.deletedtopic") || notification.matchesName(
                "kt.createdtopic") || notification.matchesName("kt.createdreply")) {
            // "kt.createdreply" is posted by ReplyComposePage after a successful send.
            reloadPage();
        } else if (notification.matchesName("kt.deletedreply")) {
            Reply reply = (Reply) notification.obj;
            // Rows are keyed by the topic id as a string; a topic with no row yields null and is
            // skipped.
            BaseListItem item = PageUtils.findViewByKey(listView, String.valueOf(reply.topicId));
            if (item != null) {
                // Action 3 receives the deleted reply's id as a Long.
                item.handleAction(3, 0, Long.valueOf(reply.replyId));
            }
        } else if (notification.matchesName("kt.login.cancel")) {
            // A login cancel drops any like or favorite left waiting on login.
            if (TopicActions.isLikePending() || TopicActions.isFavoritePending()) {
                TopicActions.clearPending();
            }
        } else if (notification.matchesName("kt.unfavoritedtopic") || notification.matchesName("kt.favoritedtopic")) {
            Topic topic = (Topic) notification.obj;
            BaseListItem item = PageUtils.findViewByKey(listView, String.valueOf(topic.topicId));
            if (item != null) {
                // Favorite changes send action 2 and like changes send action 1 to the row, both
                // with no payload.
                item.handleAction(2, 0, null);
            }
        } else if (notification.matchesName("kt.likedtopic") || notification.matchesName("kt.unlikedtopic")) {
        	Topic topic = (Topic) notification.obj;
            BaseListItem item = PageUtils.findViewByKey(listView, String.valueOf(topic.topicId));
            if (item != null) {
            	item.handleAction(1, 0, null);
            }
        }
    }

    @Override
    public void onItemAction(BaseListItem item, int action, final Object obj) {
        switch (action) {
        case 0:
            PageUtils.showUserInfo(this, obj);
            break;
            
        case 1:
            Intent open = new Intent();
            // Marks the detail page as opened from this list.
            open.putExtra("from_topic_list", true);
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("model", obj);
            openPage(getHostContext(), new TopicReplyPage(getHostContext(), open, data));
            Analytics.recordEvent(AppContext.getContext(),
                    "elmetia_community_topic_detail_click", null);
            break;
            
        case 2:
        // Codes 2 and 1001 both read obj as the String handed to the image viewer.
        case 1001:
            PageUtils.showImageViewer(null, null, (String) obj, this);
            
            break;
        case 3:
            // Replying continues only when the token check returns true, and a locked topic shows
            // a toast instead of the compose page.
            if (PageUtils.handleUserTokenExpiredDefault(this)) {
                Topic m = (Topic) obj;
                if (m.locked) {
                    // topic is closed, deny reply
                    Toaster.show(R.string.topic_closed);
                } else {
                    // bind notification before compose page open
                    NotificationCenter.addObserver(this, "kt.createdreply");
                    Context context = getHostContext();
                    HashMap<String, Object> replyData = new HashMap<String, Object>();
                    replyData.put("model", (Topic) obj);
                    // ReplyComposePage reads the topic back from "model".
                    openPage(context, new ReplyComposePage(context, null, replyData));
                }
            }
            break;
        case 4:
            // start like
            TopicActions.likeTopic(getHostContext(), (Topic) obj, this);
            break;
        case 5:
            TopicActions.unlikeTopic(getHostContext(), (Topic) obj, this);
            break;
        case 6:
             TopicActions.unfavoriteTopic(getHostContext(), (Topic) obj, this);
            break;           
        case 7:
            TopicActions.favoriteTopic(getHostContext(), (Topic) obj, this);
            break;
        case 10:
            // The item must have a child view in listView, since the popup is anchored at that
            // row's topic_menu_anchor.
            View pull = PageUtils.findChildForItem(listView, item);
            View actionView = pull.findViewById(R.id.topic_menu_anchor);
            PopupMenuUtil.PopupMenuParams menuParams = new PopupMenuUtil.PopupMenuParams();
            menuParams.anchor = actionView;
            menuParams.gravity = Gravity.TOP | Gravity.RIGHT;
            menuParams.menu = new MenuPopup(getHostContext());
            ((Activity) getHostContext()).getMenuInflater().inflate(R.menu.topic_menu,
                    menuParams.menu);
            // Delete is offered only when the topic's creator is the current user; report is
            // always offered.
            if (!((Topic) obj).creator.isCurrentUser()) {
                menuParams.menu.removeItem(R.id.topic_menu_delete);
            }
            menuParams.listener = new ActionMenu.MenuActionListener() {
                @Override
                public void onMenuItemClick(ActionMenu menu, MenuItem item) {
                    int id = item.getItemId();
                    if (id == R.id.topic_menu_report) {
                        TopicActions.reportTopic(getHostContext(),
                                (Topic) obj, TopicListPage.this);
                    } else if (id == R.id.topic_menu_delete) {
                        TopicActions.deleteTopic(getHostContext(),
                                (Topic) obj, TopicListPage.this);
                    }
                }

                @Override
                public void onDismiss(ActionMenu menu) {

                }
            };
            showPopupMenu(menuParams);
            break;
        default:
            break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.topic_list;
    }

    @Override
    public int[] getAdapterIds() {
        return new int[] {
                R.id.topic_list
        };
    }

    @Override
    protected View createRootView(Context context) {
        View root = super.createRootView(context);

        // listView is set here, so it stays null until the root view is created.
        listView = (ListView) root
                .findViewById(R.id.topic_list);

        return root;
    }

    @Override
    protected boolean showLoadMoreFooter() {
        View footer = getFooterView();
        // The footer is added while loading and removed in hideLoadMoreFooter, so both must stay paired to
        // avoid a duplicate footer.
        listView.addFooterView(footer);

        return true;
    }

    @Override
    protected boolean hideLoadMoreFooter() {
        listView.removeFooterView(getFooterView());
        return true;
    }

}
