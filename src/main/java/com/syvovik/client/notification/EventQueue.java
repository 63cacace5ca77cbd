/*
 * Ordered list of events mirrored into ObjectStorage under the EVENTS_QUEUE key. Each add, and
 * each poll that removes an item, writes the whole list back. restore swaps in the stored list
 * when one exists, so events added before restore are dropped in that case.
 */
package com.syvovik.client.notification;

import com.syvovik.client.configuration.ObjectStorage;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.notification.model.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventQueue {

    private static final Logger LOGGER = Logger.getInstance(EventQueue.class);

    public static final String EVENTS_QUEUE = "EVENTS_QUEUE";

    private List<Event> eventQueue = Collections.synchronizedList(new ArrayList<Event>());

    private ObjectStorage storage;

    public EventQueue(ObjectStorage storage) {
        this.storage = storage;
    }

    public void add(Event event) {
        LOGGER.v("add()");
        eventQueue.add(event);
        persist();
    }

    public void add(int pos, Event event) {
        LOGGER.v("add(pos=" + pos + ")");
        eventQueue.add(pos, event);
        persist();
    }

    public boolean isEmpty() {
        return eventQueue.isEmpty();
    }

    public Event poll() {
        LOGGER.v("poll()");
        Event event = null;
        // On an empty queue poll returns null and skips persisting.
        if (eventQueue.isEmpty() == false) {
            event = eventQueue.remove(0);
            persist();
        }
        return event;
    }

    public Event peek() {
        LOGGER.v("peek()");
        Event event = eventQueue.isEmpty() ? null : eventQueue.get(0);
        return event;
    }

    public void persist() {
        LOGGER.v("Persisting eventQueue: " + eventQueue);
        storage.persistObject(eventQueue, EVENTS_QUEUE);
    }

    public void restore() {
        List<Event> queue = storage.getPersistedObject(EVENTS_QUEUE);
        if (queue != null) {
            // The stored list replaces the synchronized wrapper as it is, so later calls use
            // whatever list object storage returned.
            eventQueue = queue;
        }
        LOGGER.v("Restored eventQueue: " + eventQueue);
    }

    public int size() {
        return eventQueue.size();
    }

    /**
     * Clears memory only; the stored copy keeps its items until the next persist.
     */
    public void clear() {
        eventQueue.clear();
    }
}
