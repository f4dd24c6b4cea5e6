package com.elmetia.chat;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elmetia.community.LikeListResponse;
import com.elmetia.community.LikeRecord;
import com.elmetia.core.AppContext;
import com.elmetia.core.ServerConfig;
import com.elmetia.network.request.RequestManager;
import com.elmetia.open.KTError;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.KTLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * The chat client. It logs the app user in to the community server's chat, sends messages and,
 * while logged in, fetches the new ones every POLL_MILLIS (there is no push). It keeps the
 * messages per session (the user or group talked with), marks them read, blocks users and fetches
 * group info. Voice messages are recorded with MediaRecorder and played with MediaPlayer. Callers
 * hear what happened through "kt.chat.*" notifications, posted on the main thread with the message,
 * user or group as obj.
 */
public class KTChat
{
    private static final String TAG = "KTChat";
    /**
     * The next fetch is queued this many milliseconds after the previous one answers, so at most
     * one fetch is out at a time.
     */
    static final int POLL_MILLIS = 5000;
    /**
     * How many more messages each requestMessages for older ones hands out.
     */
    static final int PAGE_SIZE = 20;
    /**
     * The server's error code for a missing or expired login token.
     */
    private static final int TOKEN_EXPIRED = 150101;
    /**
     * Every notification goes through this main-thread handler, so listeners may touch views.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by sessionKey. Insertion order decides ties when sessionTargets sorts.
     */
    private static final LinkedHashMap<String, Session> sessions = new LinkedHashMap<String, Session>();
    private static final HashSet<String> blockedIds = new HashSet<String>();
    private static KTChatConfig config;
    /**
     * 0 logged out, 2 logging in, 1 logged in.
     */
    private static int loginStatus;
    private static KTChatUser currentUser = new KTChatUser();
    /**
     * The newest server message id fetched; the next fetch asks for the ones after it.
     */
    private static long lastMessageId;
    /**
     * The tag of the login request or the latest fetch. reset cancels it so a stale reply can't
     * reschedule polling.
     */
    private static int fetchTag = -1;
    /**
     * Never reset, so record ids stay distinct across logins.
     */
    private static int nextRecordId;
    private static MediaRecorder recorder;
    private static KTChatMessage talkMessage;
    private static long talkStartTime;
    private static boolean metering;
    private static MediaPlayer player;
    private static KTChatMessage playingMessage;

    private static final Runnable poll = new Runnable()
    {
        @Override
        public void run()
        {
            fetchMessages(false);
        }
    };

    /**
     * The messages with one user or group, oldest first. windowStart is the index of the oldest
     * message handed to the open chat page, -1 while no page shows the session.
     */
    static class Session
    {
        KTChatTarget target;
        final ArrayList<KTChatMessage> messages = new ArrayList<KTChatMessage>();
        int windowStart = -1;

        /**
         * This is the time of the message stored last, which is not always the largest time. An
         * empty session gives 0.
         */
        long lastTime()
        {
            return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).time;
        }
    }

    /**
     * Posts "kt.chat.init.success", or "kt.chat.init.failed" when the config has no app key.
     */
    public static void initWithConfig(Context context, KTChatConfig chatConfig)
    {
        config = chatConfig;
        // Posted later even when called on the main thread, so listeners added right after this
        // call still hear it.
        post(isAvailable(context) ? "kt.chat.init.success" : "kt.chat.init.failed", null, 0);
    }

    public static boolean isAvailable(Context context)
    {
        return config != null && !TextUtils.isEmpty(config.appKey);
    }

    /**
     * Logs userId in to chat, then fetches the messages kept for them (the first fetch is the
     * history, stored without "receive" notifications), then posts "kt.chat.user.login.success"
     * and "kt.chat.messages.get.success" and starts fetching new messages. token is the user's
     * token; null sends the app login's.
     */
    public static void login(Context context, String userId, String token)
    {
        // The same user, already logged in, gets the success again without a request.
        if (loginStatus == 1 && TextUtils.equals(userId, currentUser.userId))
        {
            post("kt.chat.user.login.success", currentUser, 0);
            return;
        }
        // Cancels any earlier login or fetch and drops its state before the new login starts.
        reset();
        if (!isAvailable(context) || TextUtils.isEmpty(userId))
        {
            post("kt.chat.user.login.failed", null, 0);
            return;
        }
        // Set before sending. The reply is used only while this value still holds, so a logout or
        // reset in between discards it.
        loginStatus = 2;
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("chat/user/login"), true, new KTNetRequestListener()
        {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error)
            {
                if (loginStatus != 2)
                {
                    return;
                }
                if (success)
                {
                    currentUser.fromJSON((JSONObject) result, null);
                    fetchMessages(true);
                }
                else
                {
                    loginStatus = 0;
                    post("kt.chat.user.login.failed", error, 0);
                }
            }
        });
        request.addParameter("app_key", config.appKey);
        request.addParameter("user_id", userId);
        request.addParameter("user_token", token);
        request.setHttpMethod(1);
        // Kept so reset can cancel the login request too.
        fetchTag = RequestManager.send(request);
    }

    public static void logout(Context context)
    {
        logout(0);
    }

    /**
     * Posts "kt.chat.user.logout.success" when a login ends; reason 600: the server no longer took
     * it.
     */
    private static void logout(int reason)
    {
        // Read before reset clears it. A logout during a login (status 2) also posts success.
        boolean loggedIn = loginStatus != 0;
        reset();
        if (loggedIn)
        {
            post("kt.chat.user.logout.success", null, reason);
        }
    }

    /**
     * Stops fetching, recording and playing, and forgets the login user and the messages.
     */
    private static void reset()
    {
        // Both steps are needed: the queued poll is removed, and the request in flight is
        // cancelled, since its reply would queue another poll.
        handler.removeCallbacks(poll);
        RequestManager.cancel(fetchTag);
        if (recorder != null)
        {
            // Released without notifications, so listeners hear nothing of a recording or playback
            // cut short.
            recorder.release();
            recorder = null;
        }
        if (player != null)
        {
            player.release();
            player = null;
        }
        talkMessage = null;
        playingMessage = null;
        sessions.clear();
        blockedIds.clear();
        lastMessageId = 0;
        loginStatus = 0;
        // A fresh object, so callers holding the old user keep its fields.
        currentUser = new KTChatUser();
    }

    /**
     * 1 while logged in, else 0.
     */
    public static int loginStatus(Context context)
    {
        // A login still in progress counts as logged out.
        return loginStatus == 1 ? 1 : 0;
    }

    public static KTChatUser currentLoginUser(Context context)
    {
        return currentUser;
    }

    /**
     * Asks for the messages after lastMessageId. On the first fetch of a login they are stored
     * quietly and the login completes; later each message from another user is posted as
     * "kt.chat.message.receive_success". A rejected token ends the chat login (logout reason 600).
     */
    private static void fetchMessages(final boolean first)
    {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("chat/message/new"), true, new KTNetRequestListener()
        {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error)
            {
                // Drops replies meant for another phase, such as a poll answering after a logout
                // or a new login.
                if (loginStatus != (first ? 2 : 1))
                {
                    return;
                }
                if (success)
                {
                    for (LikeRecord record : ((LikeListResponse) result).getItems())
                    {
                        KTChatMessage message = (KTChatMessage) record;
                        // Unparsable ids count as 0 and leave the cursor where it is. For example,
                        // ids 41 and 43 move it to 43.
                        lastMessageId = Math.max(lastMessageId, parseId(message.messageId));
                        // Own messages sent from here are stored already.
                        if (first || !isMine(message))
                        {
                            store(message);
                        }
                        if (!first && !isMine(message))
                        {
                            post("kt.chat.message.receive_success", message, 0);
                        }
                    }
                    // Only now is the login complete. A failed first fetch fails the whole login.
                    if (first)
                    {
                        loginStatus = 1;
                        post("kt.chat.user.login.success", currentUser, 0);
                        post("kt.chat.messages.get.success", null, 0);
                    }
                }
                else if (first)
                {
                    loginStatus = 0;
                    post("kt.chat.user.login.failed", error, 0);
                    return;
                }
                else if (error instanceof KTError && ((KTError) error).code == TOKEN_EXPIRED)
                {
                    // An expired token ends the chat login and stops polling.
                    logout(600);
                    return;
                }
                // Any other failed poll is retried after the same delay.
                handler.postDelayed(poll, POLL_MILLIS);
            }
        });
        // 0 on the first fetch of a login, which asks for every kept message.
        request.addParameter("since", lastMessageId);
        request.setSuccessObject(new LikeListResponse("messages", KTChatMessage.class));
        fetchTag = RequestManager.send(request);
    }

    private static long parseId(String id)
    {
        try
        {
            return Long.parseLong(id);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private static boolean isMine(KTChatMessage message)
    {
        // A message with no sender never counts as the user's own.
        return message.sender != null && TextUtils.equals(message.sender.getId(), currentUser.userId);
    }

    /**
     * The session of a message: its group, or the other user.
     */
    private static KTChatTarget sessionTarget(KTChatMessage message)
    {
        // One-to-one messages are filed under the other user whichever way they went. Group
        // messages are filed under the group.
        return message.receiver instanceof KTChatGroup || isMine(message) ? message.receiver : message.sender;
    }

    private static String sessionKey(KTChatTarget target)
    {
        // The prefix keeps a user and a group with the same id apart, such as "user:42" and
        // "group:42".
        return (target instanceof KTChatGroup ? "group:" : "user:") + target.getId();
    }

    private static Session session(KTChatTarget target)
    {
        // Created on first use. The target object kept is the first one seen for that key.
        Session session = sessions.get(sessionKey(target));
        if (session == null)
        {
            session = new Session();
            session.target = target;
            sessions.put(sessionKey(target), session);
        }
        return session;
    }

    /**
     * Adds the message to its session, unless it is there already.
     */
    private static void store(KTChatMessage message)
    {
        // Media with no local path is given the file downloadMessage writes, named by messageId.
        // That file exists only after the download.
        if (message.media != null && TextUtils.isEmpty(mediaFile(message, true)))
        {
            // Media from the server: its local path is where downloadMessage puts it.
            message.media.path = downloadFile(AppContext.getContext(), message).getPath();
        }
        Session session = session(sessionTarget(message));
        for (KTChatMessage kept : session.messages)
        {
            // A matching recordId or server id counts as a duplicate, so storing a resent message
            // adds no second copy.
            if (TextUtils.equals(kept.recordId, message.recordId)
                    || (kept.messageId != null && kept.messageId.equals(message.messageId)))
            {
                return;
            }
        }
        session.messages.add(message);
    }

    /**
     * The users and groups that messages were exchanged with, the latest conversation first.
     */
    public static ArrayList<KTChatTarget> sessionTargets(Context context)
    {
        ArrayList<Session> list = new ArrayList<Session>(sessions.values());
        // Sessions with the newest last message come first. Collections.sort is stable, so ties
        // keep insertion order.
        Collections.sort(list, new Comparator<Session>()
        {
            @Override
            public int compare(Session a, Session b)
            {
                return Long.compare(b.lastTime(), a.lastTime());
            }
        });
        ArrayList<KTChatTarget> targets = new ArrayList<KTChatTarget>();
        for (Session session : list)
        {
            // Sessions opened by requestMessages or group info that hold no messages are left out.
            if (!session.messages.isEmpty())
            {
                targets.add(session.target);
            }
        }
        return targets;
    }

    public static int unreadMessageCount(Context context, KTChatTarget target)
    {
        Session session = sessions.get(sessionKey(target));
        int count = 0;
        for (int i = 0; session != null && i < session.messages.size(); i++)
        {
            KTChatMessage message = session.messages.get(i);
            // Counts other users' messages still at status 1, the status markRead moves to 2.
            count += message.status == 1 && !isMine(message) ? 1 : 0;
        }
        return count;
    }

    public static int totalUnreadMessageCount(Context context)
    {
        int count = 0;
        for (Session session : sessions.values())
        {
            count += unreadMessageCount(context, session.target);
        }
        return count;
    }

    /**
     * Hands the session's messages to the chat page as "kt.chat.messages.load.success": first the
     * last PAGE_SIZE, then with older set PAGE_SIZE more each time, always up to the newest.
     */
    public static void requestMessages(Context context, KTChatTarget target, boolean older)
    {
        Session session = session(target);
        int size = session.messages.size();
        if (older)
        {
            // For example, with 45 messages the first call sets 25 (messages 25 to 44). Each older
            // call then lowers it by 20, to 5, then 0.
            session.windowStart = Math.max(0, (session.windowStart < 0 ? size : session.windowStart) - PAGE_SIZE);
        }
        else if (session.windowStart < 0)
        {
            // A non-older call while a page is open keeps its start, so the list grows with new
            // messages.
            session.windowStart = Math.max(0, size - PAGE_SIZE);
        }
        // Copied because the post runs later and the session may change before then.
        post("kt.chat.messages.load.success", new ArrayList<KTChatMessage>(session.messages.subList(session.windowStart, size)), 0);
    }

    /**
     * The chat page of the target closed: the next requestMessages starts from the newest again.
     */
    public static void deactivateSession(Context context, KTChatTarget target)
    {
        // A null target or an unknown session is ignored.
        Session session = target == null ? null : sessions.get(sessionKey(target));
        if (session != null)
        {
            session.windowStart = -1;
        }
    }

    public static void markMessagesAsRead(Context context, final KTChatTarget target)
    {
        ArrayList<KTChatMessage> unread = new ArrayList<KTChatMessage>();
        Session session = sessions.get(sessionKey(target));
        for (int i = 0; session != null && i < session.messages.size(); i++)
        {
            KTChatMessage message = session.messages.get(i);
            if (message.status == 1 && !isMine(message))
            {
                unread.add(message);
            }
        }
        markRead(unread, "kt.chat.messages.markasread.success", target);
    }

    public static void markMessageAsRead(Context context, KTChatMessage message)
    {
        if (message != null && message.status == 1)
        {
            ArrayList<KTChatMessage> unread = new ArrayList<KTChatMessage>();
            unread.add(message);
            markRead(unread, "kt.chat.message.markasread.success", message);
        }
    }

    /**
     * Marks the messages read here at once, and on the server; its answer posts notificationName.
     */
    private static void markRead(ArrayList<KTChatMessage> messages, final String notificationName, final Object obj)
    {
        StringBuilder ids = new StringBuilder();
        for (KTChatMessage message : messages)
        {
            // Marked locally before the server answers. A failure is only logged and is not rolled
            // back.
            message.status = 2;
            // Ids are joined by commas, e.g. "17,18".
            ids.append(ids.length() > 0 ? "," : "").append(message.messageId);
        }
        // With nothing to mark, no request is sent and no notification is posted.
        if (ids.length() == 0)
        {
            return;
        }
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("chat/message/read"), true, new KTNetRequestListener()
        {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error)
            {
                if (success)
                {
                    post(notificationName, obj, 0);
                }
                else
                {
                    KTLog.w(TAG, "markRead failed: " + error);
                }
            }
        });
        request.addParameter("msg_ids", ids.toString());
        request.setHttpMethod(1);
        RequestManager.send(request);
    }

    /**
     * Stores the message in its session and sends it, with its file for voice and image messages.
     * "kt.chat.message.send.success" follows with the server's id and time, or
     * "kt.chat.message.send.failed" with the error code in arg1.
     */
    public static void sendMessage(Context context, final KTChatMessage message)
    {
        // An id already set is kept, so a failed message sent again is not stored twice.
        if (message.recordId == null)
        {
            message.recordId = newRecordId();
        }
        if (message.time <= 0)
        {
            message.time = System.currentTimeMillis();
        }
        if (message.sender == null)
        {
            message.sender = currentUser;
        }
        // Status 3 while sending, 2 on success, 4 on failure.
        message.status = 3;
        // Stored before the request so the chat shows the message at once.
        store(message);
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("chat/message/send"), true, new KTNetRequestListener()
        {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error)
            {
                if (success)
                {
                    JSONObject reply = (JSONObject) result;
                    message.messageId = reply.optString("msg_id");
                    // The server's time wins. The local time stays when the reply has none.
                    message.time = reply.optLong("time", message.time);
                    if (message.media != null)
                    {
                        message.media.url = reply.optString("media_url");
                    }
                    message.status = 2;
                    post("kt.chat.message.send.success", message, 0);
                }
                else
                {
                    message.status = 4;
                    // arg1 is 0 when the error carries no KTError code.
                    post("kt.chat.message.send.failed", message, error instanceof KTError ? ((KTError) error).code : 0);
                }
            }
        });
        // message.receiver must be set.
        request.addParameter("receiver_id", message.receiver.getId());
        request.addParameter("receiver_type", message.receiver instanceof KTChatGroup ? "group" : "user");
        request.addParameter("type", message.type);
        request.addParameter("text", message.text);
        request.addParameter("extras", new JSONObject(message.extras).toString());
        if (message.extra != null)
        {
            request.addParameter("extra", new String(message.extra, StandardCharsets.UTF_8));
        }
        if (message.userData != null)
        {
            request.addParameter("user_data", new String(message.userData, StandardCharsets.UTF_8));
        }
        if (message.media != null)
        {
            try
            {
                // Images send the large image first, voice sends the plain path. A file that can't
                // be read is logged, and the message goes without it.
                request.addFile("media", read(new FileInputStream(mediaFile(message, message.type != 2))));
            }
            catch (Exception e)
            {
                KTLog.w(TAG, "no file to send for " + message.recordId);
            }
            request.addParameter("duration", message.media.duration);
        }
        request.setHttpMethod(1);
        RequestManager.send(request);
    }

    private static String newRecordId()
    {
        // For example, "local-<millis>-3". The counter separates ids made in the same millisecond.
        return "local-" + System.currentTimeMillis() + "-" + (++nextRecordId);
    }

    /**
     * The local file of the message: the plain path first for voice, the large image first for
     * images.
     */
    private static String mediaFile(KTChatMessage message, boolean pathFirst)
    {
        String first = pathFirst ? message.media.path : message.media.largeImagePath;
        // Falls back to the other path when the preferred one is empty.
        return TextUtils.isEmpty(first) ? (pathFirst ? message.media.largeImagePath : message.media.path) : first;
    }

    private static byte[] read(InputStream in) throws java.io.IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // read returns -1 only at the end of the stream.
        while ((len = in.read(buffer)) >= 0)
        {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Removes the message from its session. An unsent recording's file is deleted with it.
     */
    public static void deleteMessage(Context context, KTChatMessage message)
    {
        if (message == null)
        {
            return;
        }
        Session session = sessions.get(sessionKey(sessionTarget(message)));
        if (session != null)
        {
            session.messages.remove(message);
        }
        // Only a voice recording that never got a server id has its file removed. Received and
        // sent files stay.
        if (message.type == 1 && message.messageId == null && message.media != null && message.media.path != null)
        {
            new File(message.media.path).delete();
        }
    }

    private static File chatDir(Context context)
    {
        File dir = new File(context.getCacheDir(), "chat");
        // mkdirs does nothing when the directory already exists.
        dir.mkdirs();
        return dir;
    }

    private static File downloadFile(Context context, KTChatMessage message)
    {
        // Named by server id, .jpg for type 2 and .amr otherwise, so a message always maps to the
        // same file.
        return new File(chatDir(context), message.messageId + (message.type == 2 ? ".jpg" : ".amr"));
    }

    /**
     * Fetches the file of a received voice or image message into the cache, then posts
     * "kt.chat.messages.download.success" (or ".failed") with the message.
     */
    public static void downloadMessage(Context context, final KTChatMessage message)
    {
        final File file = downloadFile(context, message);
        // The download runs off the main thread. Its result is posted back to the main thread.
        new Thread()
        {
            @Override
            public void run()
            {
                boolean done = false;
                HttpURLConnection connection = null;
                try
                {
                    connection = (HttpURLConnection) new URL(message.media.url).openConnection();
                    byte[] data = read(connection.getInputStream());
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(data);
                    out.close();
                    done = true;
                }
                catch (Exception e)
                {
                    KTLog.w(TAG, "download failed: " + e);
                }
                finally
                {
                    if (connection != null)
                    {
                        connection.disconnect();
                    }
                }
                if (done)
                {
                    // An image's one file serves as both its path and its large image path.
                    message.media.path = file.getPath();
                    if (message.type == 2)
                    {
                        message.media.largeImagePath = file.getPath();
                    }
                    message.media.status = KTChatMedia.STATUS_DOWNLOADED;
                }
                post(done ? "kt.chat.messages.download.success" : "kt.chat.messages.download.failed", message, 0);
            }
        }.start();
    }

    /**
     * Plays a voice message's file: "kt.chat.message.play.started", then
     * "kt.chat.message.play.stopped" at its end, or "kt.chat.message.play.failed". A message still
     * playing is stopped first.
     */
    public static void playMessage(Context context, final KTChatMessage message)
    {
        // Callers may come from any thread; the player lives on the main one.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Stops the message already playing, and announces that, before the new one
                // starts.
                stopPlay(null);
                MediaPlayer mediaPlayer = new MediaPlayer();
                try
                {
                    mediaPlayer.setDataSource(mediaFile(message, true));
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        @Override
                        public void onCompletion(MediaPlayer mp)
                        {
                            stopPlay(null);
                        }
                    });
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    // Kept only once playback has started, so a failed start leaves no player
                    // behind.
                    player = mediaPlayer;
                    playingMessage = message;
                    post("kt.chat.message.play.started", message, 0);
                }
                catch (Exception e)
                {
                    mediaPlayer.release();
                    post("kt.chat.message.play.failed", message, 0);
                }
            }
        });
    }

    public static void stopPlay(Context context)
    {
        if (player == null)
        {
            return;
        }
        KTChatMessage message = playingMessage;
        boolean stopped = true;
        try
        {
            // stop throws in some player states. The player is released either way, and
            // stop.failed is posted.
            player.stop();
        }
        catch (IllegalStateException e)
        {
            stopped = false;
        }
        player.release();
        player = null;
        playingMessage = null;
        post(stopped ? "kt.chat.message.play.stopped" : "kt.chat.message.play.stop.failed", message, 0);
    }

    /**
     * Records a voice message to target from audioSource (0: the default microphone) for at most
     * maxMillis: "kt.chat.talk.started" with the new message, or "kt.chat.talk.start.failed". With
     * metering, talkingPower tells the microphone's level. At maxMillis the recording ends with
     * "kt.chat.talk.stop.time.over".
     */
    public static void startTalk(Context context, KTChatTarget target, int audioSource, boolean withMetering, int maxMillis)
    {
        // A second recording while one is running is ignored without a notification.
        if (recorder != null)
        {
            return;
        }
        KTChatMessage message = new KTChatMessage();
        message.type = 1;
        message.status = 3;
        message.sender = currentUser;
        message.receiver = target;
        message.recordId = newRecordId();
        message.media = new KTChatMedia();
        message.media.path = new File(chatDir(context), message.recordId + ".amr").getPath();
        MediaRecorder mediaRecorder = new MediaRecorder();
        try
        {
            // MediaRecorder needs this order: source, format, encoder and output, then prepare and
            // start.
            mediaRecorder.setAudioSource(audioSource);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(message.media.path);
            mediaRecorder.setMaxDuration(maxMillis);
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
            {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra)
                {
                    // A limit reached by a recorder that has since been replaced is ignored.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && mr == recorder)
                    {
                        finishTalk(true);
                    }
                }
            });
            mediaRecorder.prepare();
            mediaRecorder.start();
        }
        catch (Exception e)
        {
            mediaRecorder.release();
            post("kt.chat.talk.start.failed", message, 0);
            return;
        }
        // Set only after start succeeds, so a failed start leaves recorder null for the next try.
        recorder = mediaRecorder;
        metering = withMetering;
        talkMessage = message;
        talkStartTime = System.currentTimeMillis();
        message.time = talkStartTime;
        post("kt.chat.talk.started", message, 0);
    }

    /**
     * Ends the recording: "kt.chat.talk.stopped" with the message and its duration, or
     * "kt.chat.talk.stop.failed" when nothing usable was recorded.
     */
    public static void stopTalk(Context context)
    {
        if (recorder != null)
        {
            finishTalk(false);
        }
    }

    private static void finishTalk(boolean timeOver)
    {
        KTChatMessage message = talkMessage;
        boolean failed = false;
        try
        {
            // stop throws when no valid audio was recorded, for example when called right after
            // start.
            recorder.stop();
        }
        catch (RuntimeException e)
        {
            // At the time limit the recorder may have stopped itself.
            failed = !timeOver;
        }
        recorder.release();
        recorder = null;
        talkMessage = null;
        // Wall-clock time since the start, e.g. 3200 for a 3.2-second recording. The message is
        // neither stored nor sent here.
        message.media.duration = System.currentTimeMillis() - talkStartTime;
        post(failed ? "kt.chat.talk.stop.failed" : timeOver ? "kt.chat.talk.stop.time.over" : "kt.chat.talk.stopped", message, 0);
    }

    /**
     * The microphone's level while recording with metering, from 0 to 1.
     */
    public static float talkingPower(Context context)
    {
        // getMaxAmplitude is the peak since the last call, up to 32767. For example, 16384 gives
        // about 0.5.
        return recorder != null && metering ? recorder.getMaxAmplitude() / 32767f : 0;
    }

    /**
     * "kt.chat.user.block.success" with the user, whose messages the server no longer delivers, or
     * "kt.chat.user.block.failed".
     */
    public static void blockUser(Context context, final KTChatUser user)
    {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("chat/block/create"), true, new KTNetRequestListener()
        {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error)
            {
                if (success)
                {
                    // The local block list changes only once the server agrees.
                    blockedIds.add(user.userId);
                    user.isBlocked = true;
                }
                post(success ? "kt.chat.user.block.success" : "kt.chat.user.block.failed", user, 0);
            }
        });
        request.addParameter("user_id", user.userId);
        request.setHttpMethod(1);
        RequestManager.send(request);
    }

    /**
     * Fetches the users the login user has blocked: "kt.chat.blockedlist.get.success" with them as
     * an ArrayList of KTChatUser.
     */
    public static void requestBlockedList(Context context)
    {
        fetchBlockedList(null);
    }

    /**
     * Tells whether the user is blocked, from the server's block list: "kt.chat.userinfo.get.success"
     * with the user, or "kt.chat.userinfo.get.failed".
     */
    public static void requestUserInfo(Context context, KTChatUser user)
    {
        fetchBlockedList(user);
    }

    private static void fetchBlockedList(final KTChatUser user)
    {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("chat/block/list"), true, new KTNetRequestListener()
        {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error)
            {
                if (success)
                {
                    ArrayList<KTChatUser> users = new ArrayList<KTChatUser>();
                    // Replaced wholesale on success. On failure the previous list stays and
                    // answers the user check below.
                    blockedIds.clear();
                    for (LikeRecord record : ((LikeListResponse) result).getItems())
                    {
                        users.add((KTChatUser) record);
                        blockedIds.add(((KTChatUser) record).userId);
                    }
                    post("kt.chat.blockedlist.get.success", users, 0);
                }
                if (user != null)
                {
                    user.isBlocked = blockedIds.contains(user.userId);
                    post(success ? "kt.chat.userinfo.get.success" : "kt.chat.userinfo.get.failed", user, 0);
                }
            }
        });
        request.setSuccessObject(new LikeListResponse("users", KTChatUser.class));
        RequestManager.send(request);
    }

    /**
     * Fetches the group's name and avatar and its latest messages, which are stored; with join the
     * login user also becomes a member, so the group's new messages reach them. Posts
     * "kt.chat.groupinfo.request.success" with the group, or ".failed" with a group of that id.
     */
    public static void requestGroupInfo(Context context, final String groupId, boolean join)
    {
        KTNetRequest request = RequestManager.createRequest(ServerConfig.getUrl("chat/group/info"), true, new KTNetRequestListener()
        {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error)
            {
                KTChatGroup group = new KTChatGroup();
                group.groupId = groupId;
                if (success)
                {
                    JSONObject reply = (JSONObject) result;
                    group.fromJSON(reply, null);
                    LikeListResponse messages = new LikeListResponse("messages", KTChatMessage.class);
                    messages.fromJSON(reply, null);
                    // session() keeps the first target object, so the fresh group replaces it
                    // here.
                    session(group).target = group;
                    // Each message gets the group as receiver so it is filed under the group's
                    // session.
                    for (LikeRecord record : messages.getItems())
                    {
                        ((KTChatMessage) record).receiver = group;
                        store((KTChatMessage) record);
                    }
                }
                post(success ? "kt.chat.groupinfo.request.success" : "kt.chat.groupinfo.request.failed", group, 0);
            }
        });
        request.addParameter("group_id", groupId);
        request.addParameter("join", join ? 1 : 0);
        request.setHttpMethod(1);
        RequestManager.send(request);
    }

    /**
     * arg1 carries the logout reason or the send error code.
     */
    private static void post(final String name, final Object obj, final int arg1)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Notification notification = new Notification(name);
                notification.obj = obj;
                notification.arg1 = arg1;
                NotificationCenter.postNotification(notification);
            }
        });
    }
}
