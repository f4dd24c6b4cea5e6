/*
 * Holds one chat user as a chat target and fills it from the server's user JSON; the name shown
 * prefers the nickname, then the user name, then the user id.
 */
package com.elmetia.chat;

import android.text.TextUtils;

import com.elmetia.community.LikeRecord;
import com.lanvotec.util.JsonUtils;

import org.json.JSONObject;

/**
 * A chat user, read from the server's user JSON (user_id, username, nickname, head_url, gender).
 */
public class KTChatUser implements KTChatTarget, LikeRecord
{
    public String userId;
    public String username;
    public String nickname;
    public String avatar;
    public int gender;
    /**
     * Whether the login user has blocked this user.
     */
    public boolean isBlocked;

    @Override
    public String getId()
    {
        return userId;
    }

    @Override
    public String displayName()
    {
        if (!TextUtils.isEmpty(nickname))
        {
            return nickname;
        }
        // Empty strings count as absent, so nickname "" with username "amy" shows "amy", and both
        // empty shows userId.
        return TextUtils.isEmpty(username) ? userId : username;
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
        // When no object sits under key nothing is changed; isBlocked is not read from the JSON
        // here and keeps whatever it held.
        if (json == null)
        {
            return;
        }
        userId = json.optString("user_id");
        username = json.optString("username");
        nickname = json.optString("nickname");
        avatar = json.optString("head_url");
        gender = json.optInt("gender");
    }
}
