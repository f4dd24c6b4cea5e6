package com.elmetia.chat;

/**
 * The file of a voice (type 1) or image (type 2) message: the local copy, once recorded, picked
 * or downloaded, and the server's copy.
 */
public class KTChatMedia
{
    /**
     * Values of status; new media starts as not yet downloaded.
     */
    public static final int STATUS_DOWNLOAD_DEFAULT = 0;
    public static final int STATUS_DOWNLOADED = 1;

    public String path;
    public String largeImagePath;
    /**
     * The server's copy, empty until the message is sent.
     */
    public String url;
    /**
     * The length of a voice message in milliseconds.
     */
    public long duration;
    public int status = STATUS_DOWNLOAD_DEFAULT;
}
