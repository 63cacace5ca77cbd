/*
 * Receiver tied to one Activity: each broadcast's "notification" extra is cast to NotificationDto
 * and shown as a LoadingOverlay. The overlay appears on the constructor's activity, not the
 * receiving context, and an extra of another type throws ClassCastException.
 */
package com.syvovik.client.pubnub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvovik.client.widget.LoadingOverlay;
import com.syvovik.logic.remote.json.dto.NotificationDto;

public class PubnubBroadcastReceiver extends BroadcastReceiver
{

	private Activity activity;

	public PubnubBroadcastReceiver(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		NotificationDto notification = (NotificationDto) intent.getSerializableExtra("notification");

		LoadingOverlay.getInstance().forNotification(notification).show(activity);
	}
}
