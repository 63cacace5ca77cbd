/*
 * Lets an implementer say whether a notification may be shown right now.
 */
package com.syvovik.client.notification;

public interface NotificationStateAware {

	boolean canShowNotificationNow();
	
}
