/*
 * Phone flavour of the application: on creation it records itself as the shared instance and wires
 * the event controller to a phone notification renderer; it also reports a fixed product id and
 * the "smartphone" device type.
 */
package com.syvovik.client.presentation;

import com.syvovik.client.notification.EventController;
import com.syvovik.client.notification.EventQueue;
import com.syvovik.client.presentation.notification.NotificationRendererPhone;

public class PhoneApplication extends SyvoVikApplication {

    public static PhoneApplication getIntance() {
        return (PhoneApplication) INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned after super.onCreate, so the cast in getIntance sees this subclass from then
        // on.
        INSTANCE = this;
        EventController.getInstance().init(new EventQueue(getConfiguration()), new NotificationRendererPhone());
    }

    @Override
    public String getEmbbededProductId() {
        return "CO.PLAY.APH.FRE.NON.20130515.COCO";
    }

    @Override
    public String getDeviceType() {
        return "smartphone";
    }

}
