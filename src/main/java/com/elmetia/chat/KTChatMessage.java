package com.elmetia.chat;

import com.elmetia.community.LikeRecord;
import com.lanvotec.util.JsonUtils;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One chat message. type: 1 voice, 2 image, 3 text, 4 custom (userData). status: 1 unread, 2
 * read (and sent), 3 sending, 4 sending failed. time is in milliseconds. recordId is the local key,
 * messageId the server's id (null until sent). Read from the server's message JSON: msg_id, type,
 * text, time, status, sender{user}, receiver_id, receiver_type ("user" or "group"), extras{},
 * extra, user_data, media_url, duration.
 */
public class KTChatMessage implements LikeRecord
{
    public int type;
    public int status;
    public String text;
    public long time;
    public String recordId;
    public String messageId;
    public KTChatTarget sender;
    public KTChatTarget receiver;
    public KTChatMedia media;
    public byte[] userData;
    final HashMap<String, String> extras = new HashMap<String, String>();
    byte[] extra;

    /**
     * A name stored with a null value also reads as defaultValue.
     */
    public String getStringExtra(String name, String defaultValue)
    {
        String value = extras.get(name);
        return value == null ? defaultValue : value;
    }

    public void putStringExtra(String name, String value)
    {
        extras.put(name, value);
    }

    /**
     * Data the app sends along, e.g. the sender's nickname and avatar as JSON.
     */
    public void setExtra(byte[] extra)
    {
        this.extra = extra;
    }

    @Override
    public void fromJSON(JSONObject json, String key)
    {
        json = JsonUtils.getObject(key, json);
        if (json == null)
        {
            return;
        }
        // A reply without msg_id gives an empty id, not null.
        messageId = json.optString("msg_id");
        // A message read from the server has no separate local key, so recordId takes the server
        // id.
        recordId = messageId;
        type = json.optInt("type");
        text = json.optString("text");
        time = json.optLong("time");
        // A message without "status" counts as unread (1).
        status = json.optInt("status", 1);
        KTChatUser from = new KTChatUser();
        from.fromJSON(json, "sender");
        sender = from;
        // Any receiver_type other than "group", including none, makes the receiver a user.
        if ("group".equals(json.optString("receiver_type")))
        {
            KTChatGroup group = new KTChatGroup();
            // Only the id is known here; name stays null, so displayName returns the id.
            group.groupId = json.optString("receiver_id");
            receiver = group;
        }
        else
        {
            KTChatUser to = new KTChatUser();
            to.userId = json.optString("receiver_id");
            receiver = to;
        }
        JSONObject map = json.optJSONObject("extras");
        // A missing "extras" object adds nothing. Entries are added to the map, not replacing it,
        // so reading twice merges both.
        for (Iterator<String> it = map == null ? null : map.keys(); it != null && it.hasNext();)
        {
            String name = it.next();
            extras.put(name, map.optString(name));
        }
        // Null when the key is absent, else the string's UTF-8 bytes; a present empty string gives
        // an empty array, not null.
        extra = json.has("extra") ? json.optString("extra").getBytes(StandardCharsets.UTF_8) : null;
        userData = json.has("user_data") ? json.optString("user_data").getBytes(StandardCharsets.UTF_8) : null;
        // media is made only for a non-empty media_url, otherwise it keeps its earlier value. An
        // absent duration reads as 0.
        if (json.optString("media_url").length() > 0)
        {
            media = new KTChatMedia();
            media.url = json.optString("media_url");
            media.duration = json.optLong("duration");
        }
    }
}
