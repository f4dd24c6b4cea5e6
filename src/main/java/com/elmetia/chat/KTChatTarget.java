package com.elmetia.chat;

/**
 * Whom a chat message goes to or comes from: a user (KTChatUser) or a group (KTChatGroup).
 */
public interface KTChatTarget
{
    /**
     * The user id for a user, the group id for a group.
     */
    String getId();
    
    /**
     * The name to show: the nickname, else the user name, else the id.
     */
    String displayName();
    
    /**
     * The avatar's URL, or null.
     */
    String avatar();
}
