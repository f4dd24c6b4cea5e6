/*
 * Builds and fills the main hot page: a topic card gallery with a dot page indicator, a horizontal
 * image list, and one shared horizontal list that shows either games or active users under a
 * section title. After the view is created, setupViews sizes the image list, the click listeners
 * are bound, and bindClickListeners starts loading and requests the main page content. The
 * response listener stores up to five topics, all images and the games, or falls back to
 * loadRandomUsers; either path posts a handler message whose what is 0, and handleMessage then
 * calls renderSections to push every list into its adapter.
 */
package com.elmetia.i.hotpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.elmetia.analytics.Analytics;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.community.FriendModel;
import com.elmetia.community.GameModel;
import com.elmetia.community.LikeListResponse;
import com.elmetia.community.LikeRecord;
import com.elmetia.community.Topic;
import com.elmetia.core.AppContext;
import com.elmetia.core.BadgeManager;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.Flags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.message.MessageApi;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.feed.CardCell2;
import com.elmetia.feed.CircleAvatarAdapter;
import com.elmetia.feed.HorizontalCell;
import com.elmetia.feed.ImageCell2;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.msgbox.MsgBoxListPage;
import com.elmetia.open.KTError;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.R;
import com.elmetia.profile.UserProfilePage;
import com.elmetia.tools.Toaster;
import com.elmetia.topic.TopicReplyPage;
import com.elmetia.community.MainPageResponse;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.PageIndicator;
import com.elmetia.widget.YoGallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class YpHotPage extends LifeCyclePage implements FeedPage  {
    private TextView sectionTitle;

    /**
     * Static value shared by every instance; it is passed both as an option of the header's
     * message box button and to each processTokenExpired call.
     */
    private static int refreshType = 999;

    /**
     * Holds at most galleryLimit topics after a response; it is cleared and refilled in place
     * rather than replaced, so the same list object stays in use until onDestroy sets it to null.
     */
    private ArrayList<Topic> topics = new ArrayList<Topic>();
    private ItemAdapter topicAdapter;
    private AdapterView.OnItemClickListener topicClickListener;

    private ArrayList<Topic> images = new ArrayList<Topic>();
    private ItemAdapter imageAdapter;
    private AdapterView.OnItemClickListener imageClickListener;

    /**
     * Games and users feed the same horizontal list; a successful response fills only one of them,
     * and the other is cleared.
     */
    private ArrayList<GameModel> games = new ArrayList<GameModel>();
    private ItemAdapter gameAdapter;
    private AdapterView.OnItemClickListener gameClickListener;

    private ArrayList<LikeRecord> users = new ArrayList<LikeRecord>();
    private ItemAdapter userAdapter;
    private AdapterView.OnItemClickListener userClickListener;

    protected boolean pendingRefresh;
    private int requestId;
    private KTNetRequestListener netListener;

    private View rootView;

    /**
     * Each flag is set true by the matching set*Gallery call on its first run and is never reset
     * in this class.
     */
    private boolean imageLoaded;
    private boolean gameLoaded;
    private boolean userLoaded;

    /**
     * Caps both the number of topics kept from a response and the gallery positions for which the
     * page indicator is updated.
     */
    private final int galleryLimit = 5;

    public YpHotPage(Context context) {
        super(context);

        // Listen for topic and reply changes and for message status updates
        NotificationCenter.addObserver(this, "kt.createdreply");
        NotificationCenter.addObserver(this, "kt.deletedreply");
        NotificationCenter.addObserver(this, "kt.createdtopic");
        NotificationCenter.addObserver(this, "kt.deletedtopic");
        NotificationCenter.addObserver(this, "kt.newmsgstatus.changed");
    }

    /**
     * Sets the topic gallery spacing, shows the loading state and sends the main page request; it
     * runs last in onViewCreated, after the views are sized and the listeners bound.
     */
    private void bindClickListeners(View view){
        YoGallery topicGallery = (YoGallery) view.findViewById(R.id.yp_gallery);
        topicGallery.setSpacing(-1.0f);

        startLoading();
        createContentView(AppContext.getContext());
    }

    /**
     * Wraps each topic in a CardCell2 and shows them in the topic gallery, sizing the page
     * indicator to the same count. A null list counts as empty, giving zero dots and an empty
     * adapter. The adapter is created once and afterwards cleared and refilled, so the gallery
     * keeps one adapter across refreshes; the selection is reset to the first card.
     */
    private void setTopicGallery(ArrayList<Topic> topics) {

        Context context = getHostContext();
        ArrayList<BaseListItem> items = new ArrayList<BaseListItem>();
        items.clear();
        int topicsCount = 0;
        if (null != topics) {
            topicsCount = topics.size();
        }
        PageIndicator pageIndicator = (PageIndicator) getContentView().findViewById(R.id.yp_page);
        pageIndicator.setCount(topicsCount);
        pageIndicator.setDotSpacing(context.getResources().getDimensionPixelSize(R.dimen.yp_gallery_indicatot_dot_spacing));

        for (int i = 0; i < topicsCount; ++i) {
            Topic topic = topics.get(i);
            items.add(new CardCell2(topic, this));
        }

        YoGallery gallery = (YoGallery) getContentView().findViewById(R.id.yp_gallery);
        if (null == topicAdapter) {
            topicAdapter = new ItemAdapter(context, gallery, items);
            gallery.setAdapter(topicAdapter);
        } else {
            topicAdapter.clear();
            topicAdapter.setItems(items);
        }
        gallery.setSelection(0);
        topicAdapter.notifyDataSetChanged();
        topicAdapter.refresh();

        KTLog.d("YpHotPage", "setTopicGallery size=" + items.size());
    }


    /**
     * Creates the game click listener once and attaches it to the shared horizontal list; it runs
     * on every setGamesGallery call because bindUserClickListener may have put the user listener
     * on that same list in between.
     */
    private void bindGameClickListener(final View view) {
        if (null == gameClickListener) {
            gameClickListener = new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
                    // A tap whose cell, game and download link are all non-null records the cross
                    // promotion event and shows the link in a toast; any null along the way makes
                    // the tap do nothing.
                    ImageCell2 cell2 = (ImageCell2) gameAdapter.getItem(position);
                    if (null != cell2) {
                        GameModel model = (GameModel) cell2.getModel();
                        if (null != model) {

                            String movieLink = model.downloadUrl;
                            if (null != movieLink) {
                                Analytics.recordEvent(getHostContext(), "elmetia_cross_promotion_main", null);
                                Toaster.show(movieLink);
                            }
                        }
                    }
                }
            };
        }

        HorizontalListView gallery = (HorizontalListView) view.findViewById(R.id.yp_horizontal_list);
        gallery.setOnItemClickListener(gameClickListener);
    }

    /**
     * Same pattern as setTopicGallery for the image list: HorizontalCell items, one reused adapter
     * and the selection reset to 0, but no page indicator.
     */
    private void setImageGallery(ArrayList<Topic> images) {
        HorizontalListView gallery = (HorizontalListView) getContentView().findViewById(R.id.yp_main_page_horizontal_list_header);

        Context context = getHostContext();

        if (!this.imageLoaded) {
            this.imageLoaded = true;
        }

        ArrayList<BaseListItem> items = new ArrayList<BaseListItem>();
        items.clear();
        int imageCnt = 0;
        if (null != images) {
            imageCnt = images.size();
        }
        for (int i = 0; i < imageCnt; ++i) {
            items.add(new HorizontalCell(images.get(i), this, gallery));
        }


        if (null == imageAdapter) {
            imageAdapter = new ItemAdapter(context, gallery, items);
            gallery.setAdapter(imageAdapter);
        } else {
            imageAdapter.clear();
            imageAdapter.setItems(items);
        }

        gallery.setSelection(0);
        imageAdapter.notifyDataSetChanged();
        imageAdapter.refresh();

        KTLog.d("YpHotPage", "setImageGallery size=" + items.size());
    }

    /**
     * Unlike the topic and image lists, a new adapter is built on every call, and the shared
     * list's title and click listener are switched to games. renderSections calls this even when
     * the list is empty, since it checks only for null; setUserGallery, called after it when users
     * exist, then takes the list over.
     */
    private void setGamesGallery(ArrayList<GameModel> games) {
        Context context = getHostContext();

        if (!this.gameLoaded) {
            this.gameLoaded = true;
        }

        ArrayList<BaseListItem> items = new ArrayList<BaseListItem>();
        int count = 0;
        if (null != games) {
            count = games.size();
        }

        for (int i = 0; i < count; ++i) {
            items.add(new ImageCell2(games.get(i)));
        }


        HorizontalListView gallery = (HorizontalListView) getContentView().findViewById(R.id.yp_horizontal_list);
        gameAdapter = new ItemAdapter(context, gallery, items);
        gallery.setAdapter(gameAdapter);
        gallery.setSelection(0);
        sectionTitle.setText(R.string.yp_games_title);
        bindGameClickListener(rootView);

        gameAdapter.notifyDataSetChanged();
        gameAdapter.refresh();

        KTLog.d("YpHotPage", "setGamesGallery size=" + games.size());
    }

    /**
     * Mirror of setGamesGallery for liked-user records: each record is wrapped in a
     * CircleAvatarAdapter cell, and the shared list switches to the active users title and the
     * profile-opening click listener.
     */
    private void setUserGallery(ArrayList<LikeRecord> users) {
        Context context = getHostContext();

        if (!this.userLoaded) {
            this.userLoaded = true;
        }

        ArrayList<BaseListItem> items = new ArrayList<BaseListItem>();
        int count = 0;
        if (null != users) {
            count = users.size();
        }

        for (int i = 0; i < count; ++i) {
            items.add(new CircleAvatarAdapter((FriendModel) users.get(i)));
        }

        HorizontalListView gallery = (HorizontalListView) getContentView().findViewById(R.id.yp_horizontal_list);
        userAdapter = new ItemAdapter(context, gallery, items);
        gallery.setAdapter(userAdapter);
        gallery.setSelection(0);
        sectionTitle.setText(R.string.yp_active_users_title);
        bindUserClickListener(rootView);

        userAdapter.notifyDataSetChanged();
        userAdapter.refresh();

        KTLog.d("YpHotPage", "setUserGallery size=" + users.size());
    }

    /**
     * Created once; a tap records the active users event and opens UserProfilePage with the tapped
     * FriendModel under the key model, doing nothing when the cell or its model is null.
     */
    private void bindUserClickListener(final View view) {
        if (null == userClickListener) {
            userClickListener = new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
 
                    CircleAvatarAdapter cell2 = (CircleAvatarAdapter) userAdapter.getItem(position);
                    if (null != cell2) {
                        FriendModel model = (FriendModel) cell2.getModel();
                        if (null != model) {
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            Analytics.recordEvent(getHostContext(), "elmetia_cross_active_users_main", null);
                            params.put("model", model);

                            openPage(getHostContext(), new UserProfilePage(getHostContext(), null, params));
                        }
                    }
                }
            };
        }

        HorizontalListView gallery = (HorizontalListView) view.findViewById(R.id.yp_horizontal_list);
        gallery.setOnItemClickListener(userClickListener);
    }

    /**
     * Topic taps open TopicReplyPage with the tapped cell's model under the key model. The
     * selection listener moves the page indicator to the selected position while it lies in 0 to
     * galleryLimit - 1; a position outside that range leaves the indicator where it was.
     */
    private void bindTopicClickListener(View view){
        YoGallery gallery = (YoGallery) view.findViewById(R.id.yp_gallery);
        if (null == topicClickListener) {
            topicClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?>  adapterview, View view, int position, long id) {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    BaseListItem cell2 = topicAdapter.getItem(position);

                    Object model = cell2.getModel();

                    params.put("model", model);

                    openPage(getHostContext(), new TopicReplyPage(getHostContext(), null, params));
                }
            };
        }
        gallery.setOnItemClickListener(topicClickListener);
        // Local holder so the anonymous selection listener can store the last selected position
        // through a final reference.
        class SelectionHolder {
            public int position = 0;
        }
        final SelectionHolder holder = new SelectionHolder();

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                holder.position = position;

                final int positionCorrect = position;
                if (positionCorrect >= 0 && positionCorrect < galleryLimit) {
                    PageIndicator indicator = (PageIndicator) getContentView().findViewById(R.id.yp_page);
                    indicator.setCurrentPage(positionCorrect);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * The context is cast straight to Activity, so it must be one; the header gets the main title
     * and one button that opens MsgBoxListPage, and DialogViewFactory builds the view with this
     * page.
     */
    @Override
    protected View createHeaderView(Context context) {
        final Activity activity = (Activity) context;
        DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
        params.titleText = context.getString(R.string.yp_main_title);

        // Add button
        params.addButtonWithOptions(R.drawable.yp_msgbox_button, new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                YpHotPage.this.openPageWithContext(activity, new MsgBoxListPage(activity, null));
            }
        }, refreshType, false);

        return DialogViewFactory.buildDialogView(context, this, params);
    }

    /**
     * Styles the indicator dots, caches the section title view, runs the token expiry processing
     * and sizes the image list from the dialog size. setGamesGallery and setUserGallery write to
     * sectionTitle, so this must run before any rendering, which is why onViewCreated calls it
     * first.
     */
    private void setupViews() {

        View root = this.getContentView();

        PageIndicator pageIndicator = (PageIndicator) root.findViewById(R.id.yp_page);
        pageIndicator.setDotDrawable(R.drawable.yp_indicator_dot);
        pageIndicator.setActiveDrawable(R.drawable.yp_indicator_dot_active);

        HorizontalListView horizontalList = (HorizontalListView) root.findViewById(R.id.yp_horizontal_list);
        this.sectionTitle = (TextView) root.findViewById(R.id.yp_section_title);

        PageUtils.processTokenExpired(this, refreshType, BadgeManager.getRefreshCallback(1));

        final Context context = AppContext.getContext();
        final Resources res = context.getResources();

        // compute dialog size
        int dialogWidth = res.getDimensionPixelSize(R.dimen.yp_layout_width);
        int sw = res.getInteger(R.integer.yp_layout_width_percent);
        int sd = res.getInteger(R.integer.yp_layout_width_dividor);
        // Width fraction from two integer resources; for example 80 and 100 give 0.8, which is
        // passed with the base width to computeDialogSize.
        float pwidth = (Float.valueOf(sw) / Float.valueOf(sd));
        int[] size = PageUtils.computeDialogSize(context, dialogWidth, pwidth);
        int dialogHeight = size[1];

        HorizontalListView imageGallery = (HorizontalListView) root.findViewById(R.id.yp_main_page_horizontal_list_header);
        ViewGroup.LayoutParams galleryLayoutParams = imageGallery.getLayoutParams();
        // The image list takes the dialog height minus the indicator height, and in portrait also
        // minus the header height; for example a 600 px dialog with a 40 px indicator and a 56 px
        // header leaves 504 px in portrait and 560 px otherwise.
        galleryLayoutParams.height = size[1] -  res.getDimensionPixelSize(R.dimen.yp_page_indicator_height);
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            galleryLayoutParams.height = galleryLayoutParams.height - res.getDimensionPixelSize(R.dimen.yp_header_height);
        }

        imageGallery.setLayoutParams(galleryLayoutParams);
    }

    /**
     * Pushes the stored lists into their views in a fixed order. Users are applied only when
     * non-empty and after games, so on the fallback path the emptied games list is rendered first
     * and then replaced by users on the shared list.
     */
    private void renderSections(){
        if (null != topics) {
            setTopicGallery(topics);
        }

        if (null != images) {
            setImageGallery(images);
        }

        if (null != games) {
            setGamesGallery(games);
        }

        if (null != users && users.size() > 0) {
            setUserGallery(users);
        }
    }

    /**
     * Adds the single header analytics=mainpage only when Flags.enabled is true and category
     * switch 1 is on; otherwise returns null.
     */
    @Override
    protected Hashtable<String, Object> getExtraHeaders() {
        Hashtable<String, Object> headers = null;
        if (Flags.enabled) {
            boolean showAds = CategoryRegistry.isSwitchOn(1);
            if (showAds) {
                headers = new Hashtable<String, Object>();
                headers.put("analytics", "mainpage");
            }
        }
        return headers;
    }

    /**
     * Image taps open TopicReplyPage with the tapped item's model, as topic taps do; the listener
     * is created once and attached to the image list.
     */
    private void bindImageClickListener() {
        if (null == imageClickListener) {
            imageClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?>  adapterview, View view, int position, long id) {
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        BaseListItem cell2 = imageAdapter.getItem(position);
                        Object model = cell2.getModel();

                        params.put("model", model);

                        openPage(getHostContext(), new TopicReplyPage(getHostContext(), null, params));
                }
            };
        }
        HorizontalListView gallery = (HorizontalListView) getContentView().findViewById(R.id.yp_main_page_horizontal_list_header);
        gallery.setOnItemClickListener(imageClickListener);

    }
    
    /**
     * Builds the main page listener, keeps it in netListener and returns it. A callback after
     * destruction returns at once, before stopLoading or any list access. On failure userData is
     * treated as a KTError whose description is shown before the empty state; a null response on
     * success leaves the lists as they were.
     */
    private KTNetRequestListener createTopicsListener() {

        netListener = new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest req,
                                       boolean success,
                                       Object responseObject,
                                       Object userData) {
                    if(isDestroyed()){
                        return;
                    }
                stopLoading();
                if (success) {
                    MainPageResponse response = (MainPageResponse) responseObject;
                    if (null == response) {
                        return;
                    }

                    if (null != topics) {
                        topics.clear();
                    }

                    // Only the first galleryLimit topics go into the gallery
                    int size = 0;
                    // The break fires right after the fifth add: with galleryLimit 5 and eight
                    // topics, size reaches 5 after topic five and the loop stops, keeping five.
                    for (Topic topic: response.getTopics()){
                        topics.add(topic);
                        size++;
                        if (size > galleryLimit - 1) {
                            break;
                        }
                    }
                    
                    if (null != images) {
                        images.clear();
                    }
                    images.addAll(response.getImages());

                    if (null != games) {
                        games .clear();
                    }

                    // Games are shown when present and enabled; otherwise active users are loaded
                    if (response.getGames().size() > 0 && CategoryRegistry.isSwitchOn(0)) {
                        games.addAll(response.getGames());

                        if (null != users) {
                            users.clear();
                        }

                        // send message
                        Handler handler = getHandler();
                        // obtainMessage() leaves what at 0, which handleMessage maps to
                        // renderSections.
                        getHandler().sendMessage(handler.obtainMessage());

                        showContent();
                        return;
                    }

                    // No games, or switch 0 is off: rendering waits for the random users request,
                    // which posts the render message itself.
                    loadRandomUsers();
                } else {
                    KTError error = (KTError) userData;
                    Toaster.show(error.description);
                    showEmptyState();
                }
            }
        };
        return netListener;
    }
    
    /**
     * Resets requestId and sends the main page request with a fresh listener; onNotification calls
     * this again whenever topics or replies change, reloading every section.
     */
    private void createContentView(Context context) {
        requestId = -1;

        addRequestTag(MessageApi.getMainPageContent(createTopicsListener()));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.yp_hot_page;
    }
  
    /**
     * Order matters: rootView is stored before bindGameClickListener or bindUserClickListener can
     * read it, and setupViews assigns sectionTitle before the request started in
     * bindClickListeners can lead to rendering.
     */
    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        rootView = view;
        setupViews();
        bindTopicClickListener(view);
        bindImageClickListener();
        bindClickListeners(view);

    }

    /**
     * Creating or deleting a topic or reply reloads all content; a message status change with arg1
     * equal to 1 repeats the token expiry processing done in setupViews. Other notifications are
     * ignored.
     */
    @Override
    protected void onNotification(Notification notification) {
        if (notification.matchesName("kt.deletedtopic")
                || notification.matchesName("kt.createdtopic")
                || notification.matchesName("kt.deletedreply")
                || notification.matchesName("kt.createdreply")) {
            createContentView(getHostContext());
        } else if (notification.matchesName("kt.newmsgstatus.changed")) {
            if (notification.arg1 == 1) {
                PageUtils.processTokenExpired(this, refreshType, BadgeManager.getRefreshCallback(1));
            }
        }
    }
    
    /**
     * Commands 1001 and 2001 both show user info for param; every other command is ignored.
     */
    @Override
    public void onItemAction(BaseListItem sourceView, int command, Object param) {
        switch (command) {
            case 1001:
            case 2001:
                PageUtils.showUserInfo(this, param);
                break;
        }
    }

    /**
     * Ids of the three list views that hold item adapters: the topic gallery, the image list and
     * the shared games or users list.
     */
    @Override
    public int[] getAdapterIds() {
        return new int[]{ R.id.yp_gallery, R.id.yp_main_page_horizontal_list_header, R.id.yp_horizontal_list};
    }

    @Override
    public int[] getClickableIds() {
        int[] ids = null;
        ArrayList<Integer> clickableIds = new ArrayList<Integer>();
        if (!clickableIds.isEmpty()) {
            int size = clickableIds.size();
            ids = new int[size];
            for (int i = 0; i < size; i++) {
                ids[i] = clickableIds.get(i);
            }
        }
        return ids;
    }

    /**
     * A message whose what is 0, posted by both network listeners, renders all sections; every
     * message, handled here or not, is still passed to the superclass.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                if (pendingRefresh) {
                }
                renderSections();
                break;
        }
        return super.handleMessage(msg);
    }
    
    
    @Override
    public void onClick(View view) {

    }

    /**
     * Drops the lists, adapters and listeners before the superclass teardown; the network
     * callbacks check isDestroyed first, so a late response stops before it reaches the nulled
     * lists.
     */
    @Override
    public void onDestroy(Context context) {
        this.images = null;
        this.imageAdapter = null;
        this.imageClickListener = null;
        
        this.topicAdapter = null;
        this.topicClickListener = null;
        this.topics = null;
        
        this.users = null;
        this.gameAdapter = null;
        this.gameClickListener = null;
        this.games = null;
        
        this.userAdapter = null;
        this.userClickListener = null;
        
        super.onDestroy(context);
    }

    @Override
    protected boolean isHandlingBack() {
        return true;
    }

    /**
     * When the launching intent carries the open-msgbox action and PanelManager does not report
     * that action as handled, the message box page is opened on resume.
     */
    @Override
    public void onResume(Context context) {
        super.onResume(context);
        Intent intent = PanelManager.getIntent();
        String action = intent.getStringExtra("action");
        if ("action-open-msgbox".equals(action)) {
            if (!PanelManager.isActionHandled("action-open-msgbox")) {
                openPage(new MsgBoxListPage(context, null));
            }
        }
    }

    /**
     * Requests ten random users as the fallback content for the shared list. On success with a
     * response the users list is replaced and the content shown; the render message is posted
     * whenever the page is not destroyed, success or not, so the other sections still render after
     * a failure.
     */
    protected void loadRandomUsers() {
        KTNetRequestListener listener = new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest req,
                                             boolean success,
                                             Object responseObject,
                                             Object userData) {
                if (isDestroyed()) {
                    return;
                }
                if (success) {
                    LikeListResponse response = (LikeListResponse) responseObject;
                    if (null != response) {

                        if (null != users) {
                            users.clear();
                        }
                        users.addAll(response.getItems());
                    }

                    showContent();
                }

                    Handler handler = getHandler();
                    getHandler().sendMessage(handler.obtainMessage());
            }
        };
        addRequestTag(FriendApi.getRandomUsers(10, listener));
    }
}
