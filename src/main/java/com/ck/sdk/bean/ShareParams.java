package com.ck.sdk.bean;

/**
 * What the game asks to share (CKShare.share).
 */
public class ShareParams {
}
