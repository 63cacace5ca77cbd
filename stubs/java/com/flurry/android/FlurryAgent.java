// Stand-in for the outside analytics SDK (FlurryAgent): logs through android.util.Log only, keeps and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /**
     * Only logs here and ignores the context and the API key, whereas the Flurry SDK starts an
     * analytics session for that key.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "onStartSession");
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession");
    }

    public static void setUserId(String userId) {
        Log.d(TAG, "setUserId");
    }

    public static void onPageView() {
        Log.d(TAG, "onPageView");
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "logEvent " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        Log.d(TAG, "logEvent " + eventId + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String eventId) {
        Log.d(TAG, "endTimedEvent " + eventId);
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.d(TAG, "onError " + errorId + " " + errorClass);
    }
}
