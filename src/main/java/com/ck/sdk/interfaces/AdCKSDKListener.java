package com.ck.sdk.interfaces;

/**
 * The game's listener for the ad plugin (CKAd.setAdListener).
 */
public interface AdCKSDKListener {
}
