/*
 * Callbacks an EventView uses to report action taps, expansion, the switch to sticky and hiding to
 * whatever displays it.
 */
package com.syvovik.client.notification;

import com.syvovik.client.notification.model.Action;

public interface OnEventViewListener {

    public void onNotificationActioned(Action action, EventView eventView);

    public void onNotificationExpanded(EventView eventView);

    public void onNotificationSticky(EventView eventView);

    public void onNotificationHidden(EventView eventView);

}
