package com.syvovik.client.notification;

import com.syvovik.client.notification.model.Event;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps only one visible notification of classes 107 and 108 (READ_ONLY_FILE_WAS_CHANGED and
 * FILE_AVAILABLE_FOR_EDITING).
 */
public class DuplicateNotificationFilter {

    private ArrayList<Integer> restrictedNotificationClasses;

    public DuplicateNotificationFilter() {
        this.restrictedNotificationClasses = new ArrayList<Integer>();
        restrictedNotificationClasses.add(107);
        restrictedNotificationClasses.add(108);
    }

    /**
     * Returns the first visible event of the same class, whatever its file, so the caller can
     * dismiss it. Returns null when there is none or the class is not restricted.
     */
    public Event filterDuplicates(Event newEvent, Collection<Event> visibleEvents) {

        if (!visibleEvents.isEmpty() && restrictedNotificationClasses.contains(newEvent.getNotificationClass())) {
            //if the new event is of type that could be duplicated, look for it in the visible events map and return it
            for (Event event : visibleEvents) {
                if (event.getNotificationClass() == newEvent.getNotificationClass()) {
                    return event;
                }
            }
            return null;
        } else {
            return null;
        }
    }

}
