/*
 * Forwards analytics calls to AnalyticsBridge under one of two keys read from CategoryRegistry:
 * analyticsKeyKt for recordEvent, recordPrimaryEvent and endSession, and analyticsKeyGame for the
 * secondary session and event methods. Every forwarding method checks its key first and does
 * nothing when it is null or empty. The static enabled flag is the only state: reportUsage reads
 * it, recordEvent clears it, and setEnabled sets it.
 */
package com.elmetia.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.analytics.AnalyticsBridge;
import com.elmetia.community.CategoryRegistry;

import java.util.Map;

public class Analytics {

    // Cleared once an event is recorded, so usage is reported only before that.
    private static boolean enabled = true;

    public static void onEvent(Context context, String eventId) {
    }

    /**
     * Same as recordPrimaryEvent, except that it also clears enabled, and only when the key is
     * present; with an empty key the flag stays true.
     */
    public static void recordEvent(Context context, String eventId, Map<String, String> map) {
        if (!TextUtils.isEmpty(CategoryRegistry.analyticsKeyKt)) {
            enabled = false;
            AnalyticsBridge.logEvent(context, CategoryRegistry.analyticsKeyKt, eventId, map);
        }
    }

    public static void setEnabled(boolean e) {
        enabled = e;
    }

    public static void startSecondarySession(Context context) {
        if (!TextUtils.isEmpty(CategoryRegistry.analyticsKeyGame)) {
            AnalyticsBridge.startSession(context, CategoryRegistry.analyticsKeyGame);
        }
    }

    public static void recordPrimaryEvent(Context context, String eventId, Map<String, String> map) {
        if (!TextUtils.isEmpty(CategoryRegistry.analyticsKeyKt)) {
            AnalyticsBridge.logEvent(context, CategoryRegistry.analyticsKeyKt, eventId, map);
        }
    }

    public static void endSession(Context context) {
        if (!TextUtils.isEmpty(CategoryRegistry.analyticsKeyKt)) {
            AnalyticsBridge.endSession(context, CategoryRegistry.analyticsKeyKt);
        }
    }

    public static void endSecondarySession(Context context) {
        if (!TextUtils.isEmpty(CategoryRegistry.analyticsKeyGame)) {
            AnalyticsBridge.endSession(context, CategoryRegistry.analyticsKeyGame);
        }
    }

    public static void recordSecondaryEvent(Context context, String eventId, Map<String, String> map) {
        if (!TextUtils.isEmpty(CategoryRegistry.analyticsKeyGame)) {
            AnalyticsBridge.logEvent(context, CategoryRegistry.analyticsKeyGame, eventId, map);
        }
    }


    /**
     * With analyticsKeyKt set, the first call logs elmetia_used with a null map and later calls do
     * nothing until setEnabled(true); while the key is empty, each call tries again.
     */
    public static void reportUsage(Context context) {
        if (enabled) {
            Analytics.recordEvent(context, "elmetia_used", null);
        }
    }

}
