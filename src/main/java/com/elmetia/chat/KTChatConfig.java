package com.elmetia.chat;

/**
 * What KTChat.initWithConfig starts the chat with: the app's chat key from the base info.
 */
public class KTChatConfig
{
    public String appKey;
}
