package com.elmetia.chat;

import com.elmetia.community.LikeRecord;
import com.lanvotec.util.JsonUtils;

import org.json.JSONObject;

/**
 * The payloads of custom (type 4) chat messages.
 */
public class KTChatModel
{
    /**
     * {"type":"kt_friendship_created","receiver_id","sender_id"}: receiver_id accepted the
     * friend request that sender_id sent.
     */
    public static class NewFriendshipNotification implements LikeRecord
    {
        public String receiverId;
        public String senderId;
        
        @Override
        public void fromJSON(JSONObject json, String key)
        {
            json = JsonUtils.getObject(key, json);
            if (json == null)
            {
                return;
            }
            // Missing ids become empty strings; with no object at key, both keep their earlier
            // values.
            receiverId = json.optString("receiver_id");
            senderId = json.optString("sender_id");
        }
    }
}
