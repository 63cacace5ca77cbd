// Stand-in for the outside Box OneCloud SDK (BoxOneCloudReceiver); written from the app's callers only.
package com.box.onecloud.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives Box OneCloud broadcasts: reads the OneCloudData from the extra EXTRA_ONE_CLOUD_DATA and
 * dispatches on the intent action. Unknown actions are logged and ignored.
 */
public abstract class BoxOneCloudReceiver extends BroadcastReceiver {

    public static final String ACTION_EDIT_FILE = "com.box.onecloud.android.action.EDIT_FILE";
    public static final String ACTION_VIEW_FILE = "com.box.onecloud.android.action.VIEW_FILE";
    public static final String ACTION_CREATE_FILE = "com.box.onecloud.android.action.CREATE_FILE";
    public static final String ACTION_LAUNCH = "com.box.onecloud.android.action.LAUNCH";
    public static final String EXTRA_ONE_CLOUD_DATA = "com.box.onecloud.android.extra.ONE_CLOUD_DATA";

    private static final String TAG = "BoxOneCloudReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        intent.setExtrasClassLoader(OneCloudData.class.getClassLoader());
        OneCloudData data = intent.getParcelableExtra(EXTRA_ONE_CLOUD_DATA);
        String action = intent.getAction();
        if (ACTION_EDIT_FILE.equals(action)) {
            onEditFileRequested(context, data);
        } else if (ACTION_VIEW_FILE.equals(action)) {
            onViewFileRequested(context, data);
        } else if (ACTION_CREATE_FILE.equals(action)) {
            onCreateFileRequested(context, data);
        } else if (ACTION_LAUNCH.equals(action)) {
            onLaunchRequested(context, data);
        } else {
            Log.w(TAG, "Unknown action " + action);
        }
    }

    public abstract void onEditFileRequested(Context context, OneCloudData oneCloudData);

    public abstract void onViewFileRequested(Context context, OneCloudData oneCloudData);

    public abstract void onCreateFileRequested(Context context, OneCloudData oneCloudData);

    public abstract void onLaunchRequested(Context context, OneCloudData oneCloudData);
}
