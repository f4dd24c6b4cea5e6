package com.elmetia.chat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceUtil;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.community.ChatRequest;
import com.elmetia.community.FriendModel;
import com.elmetia.community.LikeListResponse;
import com.elmetia.community.LikeRecord;
import com.elmetia.core.AppContext;
import com.elmetia.core.BadgeManager;
import com.elmetia.core.FeatureSwitch;
import com.elmetia.core.Flags;
import com.elmetia.core.ImageConfig;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.tools.SoundPlayer;
import com.elmetia.tools.Toaster;
import com.elmetia.res.Res;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects the chat SDK to login and notification events. It also keeps, per user, the IDs of
 * audio messages already played, stored in SharedPreferences with the time each was saved.
 */
public class KTChatHelper
{
    public static final String  TAG                        = "KTChatHelper";
    public static final boolean VERBOSE                    = true;
    public static final String  PREFIX                     = "kt_query_chat_readed_audio_userid_";
    public static final String  USERDATA_TYPE_FRIENDSHIP_CREATED   = "kt_friendship_created";
    public static final int     MESSAGE_UPDATEPROFILE_SUCCESS      = 1;
    public static final int     MESSAGE_UPDATEPROFILE_FAILED       = 2;
    public static final int     MESSAGE_BATCH_UPDATEPROFILE_SUCCESS = 3;
    public static final int     MESSAGE_BATCH_UPDATEPROFILE_FAILED  = 4;
    /**
     * 1000*60*60*24*7 = 604,800,000 ms, one week. It fits in int (below 2,147,483,647) before
     * being widened to long.
     */
    public static final long    SAVE_AUDIO_STATE_MAX_TIME          = 1000 * 60 * 60 * 24 * 7;
    private static boolean      chatInitialized                    = false;
    private static boolean      chatInitBusy                       = false;
    /**
     * Incoming direct messages from this sender play no sound. It is set through setTargetId.
     */
    private static String       targetId                           = null;
    private static String       readedAudioUserId                  = null;
    /**
     * Always belongs to readedAudioUserId. The two are cleared together on logout.
     */
    private static JSONObject   readedAudioIds                     = null;
    
    public static void copyProfileToChatUser(FriendModel user, KTChatUser chatUser)
    {
        if (user != null && chatUser != null)
        {
            chatUser.avatar = user.headUrl;
            chatUser.nickname = user.nickname;
            chatUser.userId = user.userId;
            chatUser.gender = user.gender;
            // username is set to userId as well, matching notifyFriendshipCreated.
            chatUser.username = user.userId;
        }
    }
    
    /**
     * Counterpart of notifyFriendshipCreated. It returns a NewFriendshipNotification only for type
     * 4 messages with mime "json" whose payload type is USERDATA_TYPE_FRIENDSHIP_CREATED. Every
     * other case returns null, including malformed JSON.
     */
    public final static Object parseChatUserData(KTChatMessage chatMessage)
    {
        if (chatMessage != null && chatMessage.type == 4 && chatMessage.userData != null && "json".equals(chatMessage.getStringExtra("mime", null)))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(new String(chatMessage.userData));
                String type = jsonObject.optString("type");
                if (USERDATA_TYPE_FRIENDSHIP_CREATED.equals(type))
                {
                    KTChatModel.NewFriendshipNotification notification = new KTChatModel.NewFriendshipNotification();
                    notification.fromJSON(jsonObject, null);
                    return notification;
                }
            }
            catch (JSONException e)
            {
                KTLog.d(TAG, "", e);
            }
        }
        return null;
    }
    
    /**
     * Needs a logged-in user, since getLoginUser().userId is read. A missing or empty preference
     * yields an empty object. Unparseable stored text yields null, because the exception leaves
     * jsonObject unset.
     */
    private static synchronized JSONObject loadReadedAudioIDs()
    {
        JSONObject jsonObject = null;
        
        SharedPreferences prefsUtil = PreferenceUtil.getPreferences(AppContext.getContext());
        String msgStrings = prefsUtil.getString(PREFIX + LoginManager.getLoginUser().userId, null);
        
        try
        {
            if (TextUtils.isEmpty(msgStrings))
            {
                jsonObject = new JSONObject();
            }
            else
            {
                jsonObject = new JSONObject(msgStrings);
            }
            if (jsonObject != null && jsonObject.length() > 0)
            {
                // drop entries older than SAVE_AUDIO_STATE_MAX_TIME
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext())
                {
                    
                    String msgIds = it.next();
                    long saveTime = System.currentTimeMillis() - SAVE_AUDIO_STATE_MAX_TIME;
                    // A value that is not a number defaults to exactly the maximum age, so it is
                    // removed. For example, with now = T, saveTime = T - 604,800,000, and the
                    // check gives a difference of at least 604,800,000.
                    long msgSaveTime = jsonObject.optLong(msgIds, saveTime);
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - msgSaveTime >= SAVE_AUDIO_STATE_MAX_TIME)
                    {
                        it.remove();
                    }
                    
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return jsonObject;
        
    }
    
    /**
     * A single observer forwards every chat, login and pause event below to handleEvent with the
     * context captured here.
     */
    private static void registerEventObservers(final Context context)
    {
        Observer observer = new Observer()
        {
            @Override
            public void update(Observable observable, Object data)
            {
                if (data != null && data instanceof Notification)
                {
                    handleEvent(context, (Notification) data);
                }
            }
        };
        NotificationCenter.addObserver(observer, "kt.chat.init.success");
        NotificationCenter.addObserver(observer, "kt.chat.init.failed");
        NotificationCenter.addObserver(observer, "kt.login");
        NotificationCenter.addObserver(observer, "kt.logout");
        NotificationCenter.addObserver(observer, "kt.chat.user.login.success");
        NotificationCenter.addObserver(observer, "kt.chat.user.login.failed");
        NotificationCenter.addObserver(observer, "kt.chat.user.logout.success");
        NotificationCenter.addObserver(observer, "kt.chat.user.logout.failed");
        NotificationCenter.addObserver(observer, "kt.chat.message.receive_success");
        NotificationCenter.addObserver(observer, "kt.chat.message.markasread.success");
        NotificationCenter.addObserver(observer, "kt.chat.messages.markasread.success");
        NotificationCenter.addObserver(observer, "kt.friend.accepted");
        NotificationCenter.addObserver(observer, "kt.chat.messages.get.success");
        NotificationCenter.addObserver(observer, "kt.activity.pause");
        NotificationCenter.addObserver(observer, "elmetia.window.closed");
    }
    
    public static JSONObject getReadedAudioIDs()
    {
        // Reloads when the cache is empty or null, or belongs to another user. An empty cache is
        // therefore re-read from preferences on every call.
        if (readedAudioIds == null || readedAudioIds.length() == 0 || !TextUtils.equals(LoginManager.getLoginUser().userId, readedAudioUserId))
        {
            readedAudioUserId = LoginManager.getLoginUser().userId;
            readedAudioIds = loadReadedAudioIDs();
        }
        return readedAudioIds;
    }
    
    private static void handleEvent(final Context context, Notification notification)
    {
        if (notification.matchesName("kt.chat.init.failed"))
        {
            
            // Turning chatEnabled off makes the next "kt.bi.updated" take the branch in init that
            // recomputes the flag and retries.
            chatInitBusy = false;
            Flags.chatEnabled = false;
        }
        else if (notification.matchesName("kt.chat.init.success"))
        {
            chatInitialized = true;
            chatInitBusy = false;
            if (LoginManager.isLoggedIn() && Flags.chatEnabled)
            { // async login to chat server.
                FriendModel loginUser = LoginManager.getLoginUser();
                // Loads this user's played-audio cache before logging into chat, so the cache is
                // ready when messages arrive.
                getReadedAudioIDs();
                KTChat.login(context, loginUser.userId, null);
            }
        }
        else if (notification.matchesName("kt.login"))
        {
            if (Flags.chatEnabled)
            {
                FriendModel loginUser = LoginManager.getLoginUser();
                getReadedAudioIDs();
                KTChat.login(context, loginUser.userId, null);
            }
        }
        else if (notification.matchesName("kt.logout"))
        {
            // Saving must come before the fields are nulled. saveReadedAudioIDs writes nothing
            // once readedAudioUserId is empty.
            KTChat.logout(context);
            saveReadedAudioIDs();
            readedAudioIds = null;
            readedAudioUserId = null;
        }
        else if (notification.matchesName("kt.chat.user.login.success"))
        {
            if (VERBOSE)
                KTLog.d(TAG, "[chat]login success");
            KTChat.requestBlockedList(context);
            if (LoginManager.isLoggedIn())
            {
                KTChatHelper.updateNewStatus(context);
                KTChatUser chatUser = KTChat.currentLoginUser(context);
                KTChatHelper.copyProfileToChatUser(LoginManager.getLoginUser(), chatUser);
            }
            
            if (Flags.chatEnabled)
            {
                FriendApi.activeChatUser(new KTNetRequestListener()
                {
                    
                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean successful, Object responseObject, Object userData)
                    {
                        if (!successful)
                        {
                            KTLog.w(TAG, "activeChatUser failed");
                        }
                    }
                });
            }
            
        }
        else if (notification.matchesName("kt.chat.user.login.failed"))
        {
            if (VERBOSE)
                KTLog.d(TAG, "[chat]login failed");
        }
        else if (notification.matchesName("kt.chat.user.logout.success"))
        {
            if (VERBOSE)
                KTLog.d(TAG, "[chat]loguot success");
            // While a game code is set, the chat logout is reposted under another name and the app
            // login is left untouched. The same Notification object is renamed and posted again.
            if (!TextUtils.isEmpty(KTChatGroupManager.mGameCode))
            {
                notification.name = "kt.indle.guild.user.logout";
                NotificationCenter.postNotification(notification);
                return;
            }
            if (!LoginManager.isLoggedIn())
                return;
            
            LoginManager.logout();
            // Only arg1 == 600 shows the logged-out notice.
            if (notification.arg1 == 600)
            {
                
                Toaster.show(Res.ResString.chat_logged_out_notice);
            }
        }
        else if (notification.matchesName("kt.chat.user.logout.failed"))
        {
            if (VERBOSE)
                KTLog.d(TAG, "[chat]loguot failed");
        }
        else if (notification.matchesName("kt.chat.message.receive_success"))
        {
            KTChatHelper.updateNewStatus(context);
            KTChatMessage receivedMessage = (KTChatMessage) notification.obj;
            // Group messages play no sound. Direct messages play one unless they come from
            // targetId.
            if (receivedMessage.receiver instanceof KTChatGroup)
            {
                
            }
            else
            {
                if (targetId == null)
                {
                    SoundPlayer.play(2);
                }
                else if (!receivedMessage.sender.getId().equals(targetId))
                {
                    
                    SoundPlayer.play(2);
                }
            }
            
        }
        else if (notification.matchesName("kt.chat.message.markasread.success")
                || notification.matchesName("kt.chat.messages.markasread.success"))
        {
            KTChatHelper.updateNewStatus(context);
        }
        else if (notification.matchesName("kt.friend.accepted"))
        {
            ChatRequest request = (ChatRequest) notification.obj;
            // The friendship message is sent only when the other side's chat is active.
            if (request.targetChatActive)
            {
                KTChatHelper.notifyFriendshipCreated(context, LoginManager.getLoginUser().userId, request.targetUserId);
            }
        }
        else if (notification.matchesName("kt.chat.messages.get.success"))
        {
            KTChatHelper.updateNewStatus(context);
        }
        else if (notification.matchesName("kt.activity.pause") || notification.matchesName("elmetia.window.closed"))
        {
            saveReadedAudioIDs();
        }
    }
    
    /**
     * On the first run it registers observers and then starts SDK init; login follows later on
     * "kt.chat.init.success". The observers are registered first so init's result notifications
     * reach handleEvent. Once initialized, it logs in directly.
     */
    private static void initOrLogin(final Context context)
    {
        if (!chatInitialized)
        {
            chatInitBusy = true;
            registerEventObservers(context);
            
            KTChatConfig config = new KTChatConfig();
            config.appKey = CategoryRegistry.chatAppKey;
            KTChat.initWithConfig(context, config);
            // Overrides whatever init() computed with the SDK's own availability.
            Flags.chatEnabled = KTChat.isAvailable(context);
        }
        else if (LoginManager.isLoggedIn() && Flags.chatEnabled)
        {
            FriendModel loginUser = LoginManager.getLoginUser();
            getReadedAudioIDs();
            KTChat.login(context, loginUser.userId, null);
        }
    }
    
    /**
     * Reacts only to "kt.bi.updated" and ignores it while init is in progress. When chat is on and
     * the app key is empty, chat is switched off and logged out. When chat is off and a key
     * exists, the flag is recomputed and initOrLogin runs even if the result is still false.
     */
    public static void init(final Context context)
    {
        NotificationCenter.addObserver(new Observer()
        {
            
            @Override
            public void update(Observable observable, Object data)
            {
                if (data == null || !(data instanceof Notification))
                {
                    return;
                }
                Notification notification = (Notification) data;
                if (!notification.matchesName("kt.bi.updated"))
                {
                    return;
                }
                
                if (chatInitBusy)
                {
                    return;
                }
                if (Flags.chatEnabled)
                {
                    
                    if (!TextUtils.isEmpty(CategoryRegistry.chatAppKey))
                    {
                        KTChatHelper.initOrLogin(context);
                    }
                    else
                    {
                        chatInitBusy = false;
                        Flags.chatEnabled = false;
                        if (chatInitialized)
                        {
                            KTChat.logout(context);
                        }
                    }
                    
                }
                else
                {
                    if (!TextUtils.isEmpty(CategoryRegistry.chatAppKey))
                    {
                        Flags.chatEnabled = (Flags.pluginEnabled && FeatureSwitch.isEnabled(131072L));
                        KTChatHelper.initOrLogin(context);
                    }
                    
                }
            }
            
        }, "kt.bi.updated");
    }
    
    /**
     * Needs a logged-in user with a non-null userId, or equals throws.
     */
    public static boolean isMessageSendFromMe(KTChatMessage message)
    {
        if (message != null && message.sender != null && (message.sender instanceof KTChatUser))
        {
            KTChatUser user = (KTChatUser) message.sender;
            return LoginManager.getLoginUser().userId.equals(user.userId);
        }
        return false;
    }
    
    /**
     * Sends a type 4 JSON message that parseChatUserData recognizes. Both IDs must be non-empty or
     * nothing is sent. In the payload, receiver_id is userId and sender_id is requestUserId, the
     * reverse of the message's sender and receiver.
     */
    public static final void notifyFriendshipCreated(Context context, String userId, String requestUserId)
    {
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(requestUserId))
        {
            KTChatMessage chatMessage = new KTChatMessage();
            chatMessage.type = 4;
            chatMessage.putStringExtra("mime", "json");
            JSONObject jsonObject = new JSONObject();
            try
            {
                jsonObject.put("type", USERDATA_TYPE_FRIENDSHIP_CREATED);
                jsonObject.put("receiver_id", userId);
                jsonObject.put("sender_id", requestUserId);
                KTLog.d(TAG, "userData=" + jsonObject.toString());
                // Encoded as UTF-8.
                chatMessage.userData = jsonObject.toString().getBytes("utf-8");
            }
            catch (Exception e)
            {
                KTLog.d(TAG, "", e);
            }
            KTChatUser sender = new KTChatUser();
            sender.userId = userId;
            sender.username = userId;
            KTChatUser receiver = new KTChatUser();
            receiver.userId = requestUserId;
            receiver.username = requestUserId;
            chatMessage.sender = sender;
            chatMessage.receiver = receiver;
            KTChat.sendMessage(context, chatMessage);
        }
        
    }
    
    /**
     * Accepts a file path String or a Uri; any other type, or a missing file, returns null. The
     * image is scaled to fit 1024x1024 and re-encoded as JPEG. It is written to /elmetia/tmp/chat/
     * on external storage, named by the current milliseconds. Returns that path, or null if
     * writing fails.
     */
    public static String preprocessImagePath(ContentResolver contentResolver, Object data)
    {
        Bitmap bitmap = null;
        if (data instanceof String)
        {
            final File file = new File((String) data);
            if (file.exists())
            {
                bitmap = BitmapUtil.optimizeBitmap((String) data, 1024, 1024);
            }
        }
        else if (data instanceof Uri)
        {
            bitmap = BitmapUtil.optimizeBitmap(contentResolver, (Uri) data, 1024, 1024);
        }
        
        if (bitmap != null)
        {
            String basePath = Environment.getExternalStorageDirectory() + "/elmetia/tmp/chat/";
            File dir = new File(basePath);
            if (!dir.exists())
            {
                if (dir.mkdirs())
                {
                    try
                    {
                        // An empty .nomedia file keeps the media scanner from listing these
                        // temporary images. It is created only when the folder is first made.
                        FileOutputStream fos = new FileOutputStream(new File(dir, ".nomedia"));
                        fos.close();
                    }
                    catch (Exception e)
                    {
                        
                    }
                }
            }
            try
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                String filepath = basePath + System.currentTimeMillis() + ".jpg";
                FileOutputStream os = new FileOutputStream(filepath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, ImageConfig.jpegQuality, os);
                os.close();
                return filepath;
            }
            catch (Exception e)
            {
                KTLog.d(TAG, "", e);
            }
        }
        return null;
    }
    
    /**
     * Stores the cache under PREFIX + userId. An empty or null cache removes the key instead of
     * storing "{}". Nothing is written when no user is cached.
     */
    public static void saveReadedAudioIDs()
    {
        SharedPreferences.Editor prefsEdit = PreferenceUtil.getPreferences(AppContext.getContext()).edit();
        if (!TextUtils.isEmpty(readedAudioUserId))
        {
            String key = PREFIX + readedAudioUserId;
            if (readedAudioIds != null && readedAudioIds.length() != 0)
            {
                prefsEdit.putString(key, readedAudioIds.toString());
            }
            else
            {
                prefsEdit.remove(key);
            }
            PreferenceUtil.commit(prefsEdit);
        }
    }
    
    public static void setTargetId(String targetId)
    {
        KTChatHelper.targetId = targetId;
    }
    
    public static void updateNewStatus(Context context)
    {
        // Badge 256 is shown only when logged in, chat is enabled and at least one message is
        // unread. Otherwise it is hidden.
        if (LoginManager.isLoggedIn() && Flags.chatEnabled)
        {
            BadgeManager.setBadge(256, KTChat.totalUnreadMessageCount(context) > 0);
        }
        else
        {
            BadgeManager.setBadge(256, false);
        }
    }
    
    /**
     * Queries only KTChatUser targets. Each returned profile is copied into the first target with
     * the same userId. The handler gets BATCH_SUCCESS with a null obj, or BATCH_FAILED with the
     * request's userData. Returns the value from getProfilesByIds.
     */
    public static int updateUserProfile(List<KTChatTarget> targets, final Handler handler)
    {
        ArrayList<String> userIds = new ArrayList<String>();
        for (KTChatTarget target : targets)
        {
            if (target instanceof KTChatUser)
            {
                userIds.add(((KTChatUser) target).userId);
            }
        }
        return AccountApi.getProfilesByIds(userIds, new KTNetRequestListener()
        {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean successful, Object responseObject, Object userData)
            {
                if (successful)
                {
                    final ArrayList<LikeRecord> records = ((LikeListResponse) responseObject).getItems();
                    if (records != null && !records.isEmpty())
                    {
                        for (LikeRecord record : records)
                        {
                            final FriendModel friendModel = (FriendModel) record;
                            for (KTChatTarget target : targets)
                            {
                                if (target instanceof KTChatUser)
                                {
                                    final KTChatUser chatUser = (KTChatUser) target;
                                    if (friendModel.userId.equals(chatUser.userId))
                                    {
                                        copyProfileToChatUser(friendModel, chatUser);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (handler != null)
                {
                    final int what = successful ? MESSAGE_BATCH_UPDATEPROFILE_SUCCESS : MESSAGE_BATCH_UPDATEPROFILE_FAILED;
                    handler.obtainMessage(what, successful ? null : userData).sendToTarget();
                }
                
            }
        });
    }
    
    /**
     * Only the first returned record is copied. On success the handler's obj is chatUser itself;
     * on failure it is the request's userData.
     */
    public static void updateUserProfile(final KTChatUser chatUser, final Handler handler)
    {
        final ArrayList<String> userIds = new ArrayList<String>();
        userIds.add(chatUser.userId);
        AccountApi.getProfilesByIds(userIds, new KTNetRequestListener()
        {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean successful, Object responseObject, Object userData)
            {
                if (successful)
                {
                    final ArrayList<LikeRecord> records = ((LikeListResponse) responseObject).getItems();
                    if (records != null && !records.isEmpty())
                    {
                        copyProfileToChatUser((FriendModel) records.get(0), chatUser);
                    }
                }
                  
                final int what = successful ? MESSAGE_UPDATEPROFILE_SUCCESS : MESSAGE_UPDATEPROFILE_FAILED;
                if (handler != null)
                {
                    handler.obtainMessage(what, successful ? chatUser : userData).sendToTarget();
                }
                
            }
        });
    }
    
}
