// Stand-in for the outside crash-reporting SDK (Crashlytics): logs through android.util.Log only, keeps and sends nothing.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void start(Context context) {
        Log.i(TAG, "start (stand-in, nothing is reported)");
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "setUserIdentifier");
    }

    public static void setUserEmail(String email) {
        Log.d(TAG, "setUserEmail");
    }
}
