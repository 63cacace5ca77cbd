/*
 * Callback contract through which an Event is handed to an implementing receiver.
 */
package com.syvovik.client.notification;

import com.syvovik.client.notification.model.Event;

public interface Subscriber {

	public void notify(Event event);

}
