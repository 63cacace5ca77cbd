/*
 * Receives Box OneCloud file requests and turns them into activity launches. View and edit
 * requests share one path that sends ACTION_VIEW_FROM_BOX with RequestType.EDIT. Create requests
 * send ACTION_CREATE_FROM_BOX with RequestType.CREATE, and launch requests are only logged. Each
 * launching path logs and drops the request when the OneCloudData is null, when its username is
 * null, or when getUsername throws NoSuchMethodException. The OneCloudData travels to the started
 * activity in the INTENT_BOX_DATA extra.
 */
package com.syvovik.client.box;

import android.content.Context;
import android.content.Intent;

import com.box.onecloud.android.BoxOneCloudReceiver;
import com.box.onecloud.android.OneCloudData;
import com.syvovik.client.logging.Logger;

public class BoxIntegration extends BoxOneCloudReceiver {

    /**
     * These are the extra keys for the OneCloudData and the RequestType in the launch intent, and
     * a receiving activity must read them with the same keys.
     */
    public static final String INTENT_BOX_DATA = "one_cloud_data";
    public static final String INTENT_BOX_REQ_TYPE = "box_request_type";
    public static final String ACTION_VIEW_FROM_BOX = "com.syvovik.client.presentation.VIEW_FILE_FROM_BOX";
    public static final String ACTION_CREATE_FROM_BOX = "com.syvovik.client.presentation.CREATE_FILE_FROM_BOX";
    /**
     * Office Open XML MIME types for word-processing, presentation and spreadsheet files.
     */
    public static final String MIME_DOCUMENT = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public static final String MIME_PRESENTATION = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    public static final String MIME_SHEET = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    private static final Logger LOGGER = Logger.getInstance(BoxIntegration.class);

    /**
     * Stored in the INTENT_BOX_REQ_TYPE extra; as an enum it is Serializable, so putExtra accepts
     * it.
     */
    public enum RequestType {
        CREATE, EDIT;
    }

    @Override
    public void onEditFileRequested(Context context, OneCloudData oneCloudData) {
        LOGGER.i("onEditFileRequested()");
        if (oneCloudData == null) {
            LOGGER.i("onEditFileRequested but empty oneCloudData received.");
        } else {
            try {
                if (oneCloudData.getUsername() == null) {
                    LOGGER.i("onEditFileRequested but empty username received in onCloudData.");
                    return;
                }
            } catch (NoSuchMethodException e) {
                LOGGER.i("onEditFileRequested but empty username received in onCloudData.");
                return;
            }
            Intent i = new Intent();
            LOGGER.i("starting Box App Intent");
            // NEW_TASK lets startActivity run from a Context that is not an Activity. CLEAR_TASK
            // clears any existing task of the target first, and EXCLUDE_FROM_RECENTS keeps that
            // task out of the recents list.
            i.setFlags((Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            i.putExtra(INTENT_BOX_DATA, oneCloudData);
            i.putExtra(INTENT_BOX_REQ_TYPE, RequestType.EDIT);
            i.setAction(BoxIntegration.ACTION_VIEW_FROM_BOX);
            context.startActivity(i);
        }
    }

    @Override
    public void onViewFileRequested(Context context, OneCloudData oneCloudData) {
        LOGGER.i("onViewFileRequested()");
        // We will handle this request as an edit request.
        onEditFileRequested(context, oneCloudData);
    }

    @Override
    public void onCreateFileRequested(Context context, OneCloudData oneCloudData) {
        LOGGER.i("onCreateFileRequested()");
        if (oneCloudData == null) {
            LOGGER.i("onCreateFileRequested but empty oneCloudData received.");
        } else {
            try {
                if (oneCloudData.getUsername() == null) {
                    LOGGER.i("onCreateFileRequested but empty username received in onCloudData.");
                    return;
                }
            } catch (NoSuchMethodException e) {
                LOGGER.i("onEditFileRequested but empty username received in onCloudData.");
                return;
            }
            LOGGER.i("starting Box App Intent");
            Intent i = new Intent();
            i.setFlags((Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            i.putExtra(INTENT_BOX_DATA, oneCloudData);
            i.putExtra(INTENT_BOX_REQ_TYPE, RequestType.CREATE);
            i.setAction(BoxIntegration.ACTION_CREATE_FROM_BOX);
            context.startActivity(i);
        }
    }

    /**
     * Only logs; no activity is started for a launch request.
     */
    @Override
    public void onLaunchRequested(Context context, OneCloudData oneCloudData) {
        LOGGER.i("onLaunchRequested()");
    }

}
