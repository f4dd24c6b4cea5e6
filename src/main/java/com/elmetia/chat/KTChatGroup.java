/*
 * Holds one chat group as a chat target and fills it from the server's group JSON, keeping the
 * group's id, name and avatar URL as they came.
 */
package com.elmetia.chat;

import android.text.TextUtils;

import com.elmetia.community.LikeRecord;
import com.lanvotec.util.JsonUtils;

import org.json.JSONObject;

/**
 * A chat group, read from the server's group JSON (group_id, name, head_url).
 */
public class KTChatGroup implements KTChatTarget, LikeRecord
{
    public String groupId;
    public String name;
    public String avatar;
    
    @Override
    public String getId()
    {
        return groupId;
    }
    
    @Override
    public String displayName()
    {
        // An empty or missing name, which optString gives as "", shows the id instead: name ""
        // with groupId "g7" shows "g7".
        return TextUtils.isEmpty(name) ? groupId : name;
    }
    
    @Override
    public String avatar()
    {
        return avatar;
    }
    
    @Override
    public void fromJSON(JSONObject json, String key)
    {
        json = JsonUtils.getObject(key, json);
        // A missing child object leaves all three fields unchanged.
        if (json == null)
        {
            return;
        }
        groupId = json.optString("group_id");
        name = json.optString("name");
        avatar = json.optString("head_url");
    }
}
