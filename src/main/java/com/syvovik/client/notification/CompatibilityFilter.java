/*
 * Decides which on-screen notifications a newly arriving one should displace. A table built in the
 * constructor maps a new event's notification class to the classes it replaces. filter looks up
 * the new event's class, scans the visible events for those classes, and keeps only the ones whose
 * first action points to the same file URI as the new event's first action. The caller receives
 * that list and does the dismissing itself.
 */
package com.syvovik.client.notification;

import com.syvovik.client.logging.Logger;
import com.syvovik.client.notification.model.Event;
import com.syvovik.client.notification.model.ViewFileAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class CompatibilityFilter {

    private final static Logger LOGGER = Logger.getInstance(CompatibilityFilter.class);

    /**
     * Key is the incoming class and the value is the visible classes it displaces; only 104 →
     * [100] is present, so every other incoming class yields an empty result.
     */
    private final HashMap<Integer, List<Integer>> incompatibilityMatrix;

    public CompatibilityFilter() {
        incompatibilityMatrix = new HashMap<>();
        List<Integer> notifications = new ArrayList<>();
        notifications.add(100);
        incompatibilityMatrix.put(104, notifications);
    }


    public List<Event> filter(Event newEvent, Collection<Event> visibleEvents) {
        List<Event> dismissedNotifications = new ArrayList<>();

        // Get the list of incompatible notifications based on the class of the new notification
        if(incompatibilityMatrix.containsKey(newEvent.getNotificationClass())) {

            List<Integer> incompatibleNotifications = incompatibilityMatrix.get(newEvent.getNotificationClass());

            for(Event event : visibleEvents) {
                // If an incompatible notification for the same file is found on the screen,
                // then we add it in the dismissed list
                if (incompatibleNotifications.contains(event.getNotificationClass())) {
                    // Both events need at least one action, since the file URI is read from the
                    // first action of each; if either list is empty, the pair is skipped.
                    if(!newEvent.getActions().isEmpty() && !event.getActions().isEmpty()) {
                        ViewFileAction newAction = (ViewFileAction) newEvent.getActions().get(0);
                        ViewFileAction action = (ViewFileAction) event.getActions().get(0);
                        if (newAction.getFileResource().getUri().equals(action.getFileResource().getUri())) {
                            LOGGER.d("Dismissing visible notification: notificationClass=%d, id=%s", event.getNotificationClass(), event.getMessageId());
                            dismissedNotifications.add(event);
                        }
                    }
                }
            }
        }

        return dismissedNotifications;
    }
}
