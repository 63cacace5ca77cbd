/*
 * Process-wide publisher that hands events to every registered subscriber on one background
 * HandlerThread. Publish calls from any thread wrap an Event, a JSON string or null in a Message
 * tagged through arg1. The handler unwraps it on its own looper, turning JSON into an Event
 * through EventFactory, then loops over the subscribers. One looper drains the messages, so
 * subscribers get one event at a time in send order.
 */
package com.syvovik.client.notification;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.syvovik.client.business.SyvoVikExceptionHandler;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.notification.model.Event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventDispatcher {

    private static final Logger LOGGER = Logger.getInstance(EventDispatcher.class);

    /**
     * arg1 tag for messages whose obj is already an Event or null; it only has to differ from
     * JSON_EVENT.
     */
    private static final int MODEL_EVENT = 123;

    private static final int JSON_EVENT = 124;

    private static final EventDispatcher INSTANCE  = new EventDispatcher();

    private SyvoVikExceptionHandler exceptionHandler;

    /**
     * Copy-on-write, so subscribe and unscribe can run on other threads while the dispatcher
     * thread iterates; each loop sees a snapshot taken when it starts.
     */
    private List<Subscriber> subscribers;

    private final HandlerThread dispatcherThread;

    private final Handler dispatcherHandler;

    private EventDispatcher() {
    	
    	exceptionHandler = new SyvoVikExceptionHandler(null);
        subscribers = new CopyOnWriteArrayList<Subscriber>();
        dispatcherThread = new HandlerThread("EventDispatcherThread");
        dispatcherThread.setUncaughtExceptionHandler(exceptionHandler);
        dispatcherThread.start();
        dispatcherHandler = new Handler(dispatcherThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // An exception from parsing or from any subscriber is logged and ends this
                // message, so subscribers later in the list miss that event, but the thread keeps
                // handling later messages.
                try {
                    Event event;
                    // A JSON-tagged message with a null obj falls through to the cast branch and
                    // dispatches a null event.
                    if (msg.arg1 == JSON_EVENT && msg.obj != null) {
                        String jsonEvent = (String) msg.obj;
                        event = EventFactory.eventFromJson(jsonEvent);
                    } else {
                        event = (Event) msg.obj;
                    }
                    LOGGER.d("Notifying subscribers that a new event was received ");
                    for (Subscriber subscriber : subscribers) {
                        subscriber.notify(event);
                    }
                } catch (Exception e) {
                    LOGGER.e("Failed to notify subscribers.", e);
                }
            }
        };
    }

    public static EventDispatcher getInstance() {
        return INSTANCE;
    }

    public synchronized void publish(Event event) {
        LOGGER.d("Publishing new event");
        Message msg = new Message();
        msg.obj = event;
        msg.arg1 = MODEL_EVENT;
        dispatcherHandler.sendMessage(msg);
    }

    public synchronized void publish(String eventJson) {
        LOGGER.d("Publishing new event ");
        Message msg = new Message();
        msg.obj = eventJson;
        msg.arg1 = JSON_EVENT;
        dispatcherHandler.sendMessage(msg);
    }

    /**
     * Tagged as a model event with a null obj, so each subscriber's notify receives null.
     */
    public synchronized void publishEmptyEvent() {
        LOGGER.d("Publishing new empty event.");
        Message msg = new Message();
        msg.obj = null;
        msg.arg1 = MODEL_EVENT;
        dispatcherHandler.sendMessage(msg);
    }

    public void subscribe(Subscriber subscriber) {
        subscribers.add(subscriber);
    }

    public void unscribe(Subscriber subscriber) {
        subscribers.remove(subscriber);
    }

}
