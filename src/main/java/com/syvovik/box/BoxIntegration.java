/*
 * Handles the Box OneCloud library's edit-file callback by opening MainActivity with the request
 * attached. The OneCloudData travels as the "one_cloud_data" extra, and the custom action marks
 * the launch as coming from this receiver.
 */
package com.syvovik.box;

import android.content.Context;
import android.content.Intent;

import logging.Logger;

import com.box.onecloud.android.BoxOneCloudReceiver;
import com.box.onecloud.android.OneCloudData;
import com.syvovik.client.viewmodel.MainActivity;

@SuppressWarnings("deprecation")
public class BoxIntegration extends BoxOneCloudReceiver
{
	private final static Logger logger = Logger.getLogger(BoxIntegration.class);

	@Override
	public final void onEditFileRequested(Context context, OneCloudData oneCloudData)
	{
		logger.log("onEditFileRequested");
		Intent intent = new Intent(context, MainActivity.class);
		logger.log("starting Intent");
		// FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start an activity, and CLEAR_TASK
		// clears any existing task first.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("one_cloud_data", oneCloudData);
		intent.setAction("android.intent.action.VIEW_FROM_BOX");
		context.startActivity(intent);
	}
}
