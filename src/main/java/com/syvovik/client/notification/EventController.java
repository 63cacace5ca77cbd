/*
 * Coordinates in-app growl notifications: events arrive through notify into a queue, pass a chain
 * of checks, and are shown up to three at a time on the current host activity. Shown events are
 * kept in visibleEvents by message id. Hiding, dismissal by other events and user actions remove
 * them and publish an empty event to the dispatcher. The hosting screen must call init once, then
 * setNotificationContext and resumeShowingNotifications when it comes forward and
 * pauseShowingNotifications when it leaves. notify only enqueues while there is no live host
 * activity.
 */
package com.syvovik.client.notification;

import android.app.Activity;

import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.notification.model.Action;
import com.syvovik.client.notification.model.ActionType;
import com.syvovik.client.notification.model.DismissNotificationAction;
import com.syvovik.client.notification.model.Event;
import com.syvovik.client.notification.model.ViewFileAction;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class EventController implements Subscriber, OnEventViewListener {

    /**
     * Upper bound on events on screen at once, checked both when scheduling in notify and again on
     * the UI thread.
     */
    private static final int MAX_NR_SHOWN_EVENTS = 3;
    private static final Logger LOGGER = Logger.getInstance(EventController.class);
    private static final EventController instance = new EventController();
    private Map<String, Event> visibleEvents;
    private ContextBasedEventFilter contextBasedEventFilter;
    private DuplicateNotificationFilter duplicateNotificationFilter;
    private CompatibilityFilter compatibilityFilter;
    private EventQueue enqueuedEvents;
    private WeakReference<Activity> hostActivity;
    private NotificationContext notificationContext;
    private EventsRenderer eventsRenderer;

    private static long testCounter = 0;

    private EventController() {
        // The LinkedHashMap only seeds an empty map; lookups and removals go through the
        // ConcurrentHashMap, whose iterators tolerate entries being removed while values are
        // walked.
        visibleEvents = new ConcurrentHashMap<>(new LinkedHashMap<String, Event>(MAX_NR_SHOWN_EVENTS));
        contextBasedEventFilter = new ContextBasedEventFilter();
        duplicateNotificationFilter = new DuplicateNotificationFilter();
        compatibilityFilter = new CompatibilityFilter();
    }

    public static EventController getInstance() {
        return instance;
    }

    /**
     * Must run before notify, which uses the queue, and before showing, which uses the renderer.
     * restore reloads queued events before any new ones are added, and the renderer reports hide,
     * expand, sticky and action callbacks back to this controller.
     */
    public void init(EventQueue newEvents, EventsRenderer eventsRenderer) {
        enqueuedEvents = newEvents;
        enqueuedEvents.restore();
        this.eventsRenderer = eventsRenderer;
        eventsRenderer.setOnEventViewListener(this);
    }

    @Override
    public void notify(final Event event) {
        LOGGER.d("notify()");
        LOGGER.v("Received new event="+String.valueOf(event));

        // A null event adds nothing but still runs the drain loop below over the events already
        // queued.
        if(event != null) {
            enqueuedEvents.add(event);
        }
        if (hostActivity != null && hostActivity.get() != null) {
            final Activity activity = hostActivity.get();
            if (!((NotificationStateAware)activity).canShowNotificationNow()) {
                if (event != null) {
                    LOGGER.w("Not showing next notification because the activity "
                                + activity.getClass().getSimpleName() + " is in background.");
                }
                return;
            }

            // shownCount counts events scheduled in this call, because visibleEvents only grows
            // later when the posted runnable runs; without it the loop could schedule more than
            // three. Each canShowEvent call removes the head of the queue, so the loop always
            // ends. Example: with two visible and five queued, the first passing event raises
            // shownCount to three and stops the loop.
            int shownCount = visibleEvents.size();

            while (shownCount < MAX_NR_SHOWN_EVENTS && visibleEvents.size() < MAX_NR_SHOWN_EVENTS && enqueuedEvents.size() > 0) {
                final Event nextEvent = enqueuedEvents.peek();

                if (canShowEvent(nextEvent, activity)) {
                    shownCount++;
                    showOnUIThread(activity, nextEvent);
                }
            }

        } else {
            LOGGER.w("Not showing notification because the activity is null.");
        }
    }

    private void showOnUIThread(final Activity activity, final Event nextEvent) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dismissVisibleNotification event is never shown itself; it only closes
                // matching visible notifications.
                if (nextEvent.getType().equals("dismissVisibleNotification")) {
                    dismissVisibleNotification(nextEvent);
                    EventDispatcher.getInstance().publishEmptyEvent();
                } else {
                    handleAutomaticAction(nextEvent);
                    LOGGER.d("Showing next event on " + activity.getClass().getSimpleName());
                    // The host may have gone to the background, or the slots may have filled,
                    // since scheduling, so the check is repeated here. A failing event is put back
                    // at the head of the queue so it keeps its turn.
                    if (((NotificationStateAware)activity).canShowNotificationNow()
                            && visibleEvents.size() < MAX_NR_SHOWN_EVENTS) {
                        // Filters run before the new event is inserted, so the new event can never
                        // dismiss itself.
                        applyFilters(nextEvent);

                        EventView eventView = new GrowlNotification(nextEvent);
                        nextEvent.initStartedShowingTime();
                        visibleEvents.put(nextEvent.getMessageId(), nextEvent);
                        eventsRenderer.show(eventView, hostActivity);
                    } else {
                        enqueuedEvents.add(0, nextEvent);
                    }
                }
            }
        });
    }

    private void dismissVisibleNotification(Event nextEvent) {
        LOGGER.d("Dismissing visible notification due to file opening from other source.");
        // The first action of this kind of event is expected to be a DismissNotificationAction
        // carrying the file to close.
        DismissNotificationAction dismissNotificationAction = (DismissNotificationAction) nextEvent.getActions().get(0);
        for (Event event : visibleEvents.values()) {
            if (event.getActions() != null && !event.getActions().isEmpty()) {
                Action action = event.getActions().get(0);
                if(action.getType() == ActionType.VIEW_FILE) {
                    ViewFileAction viewFileAction = (ViewFileAction) action;

                    if (viewFileAction.getFileResource().getUri().equals(dismissNotificationAction.getFileResource().getUri() )) {
                        handleDismissEvent(event);
                    }
                }
            }
        }
    }

    private void applyFilters(Event nextEvent) {
        Event duplicate = duplicateNotificationFilter.filterDuplicates(nextEvent, visibleEvents.values());
        if (duplicate != null) {
            handleDismissEvent(duplicate);
        }

        List<Event> removedNotifications = compatibilityFilter.filter(nextEvent, visibleEvents.values());
        for (Event event : removedNotifications) {
            handleDismissEvent(event);
        }
    }

    /**
     * An automatic first action runs at show time, with the current host and context, before the
     * event is displayed.
     */
    private void handleAutomaticAction(Event nextEvent) {
        if (nextEvent.getActions() != null && !nextEvent.getActions().isEmpty()) {
            Action action = nextEvent.getActions().get(0);
            if (action != null && action.isAutomatic()) {
                LOGGER.d("Handling automatic action.");
                EventActionEngine.getInstance().handleAction(nextEvent.getActions().get(0), hostActivity.get(), notificationContext);
            }
        }
    }

    /**
     * Finds the renderer's view for the event by message id and hides it through the normal hide
     * path; an event with no view is left as it is.
     */
    private void handleDismissEvent(Event event) {
        LinkedList<EventView> visibleNotifications = eventsRenderer.visibleNotifications;
        for (final EventView eventView : visibleNotifications) {
            if (eventView.getEvent().getMessageId().equals(event.getMessageId())) {
                onNotificationHidden(eventView);
                break;
            }
        }
    }

    @Override
    public void onNotificationHidden(final EventView eventView) {
        final Activity activity = hostActivity.get();
        if (activity == null) {
            LOGGER.d("Not hidding notification because activity is null.");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String key = eventView.getEvent().getMessageId();
                // The containsKey guard means repeated hide requests for the same view take effect
                // only once, so the renderer call and the empty-event publish happen once per
                // event.
                if (visibleEvents.containsKey(key)) {
                    eventsRenderer.onNotificationHidden(eventView, hostActivity);
                    visibleEvents.remove(key);
                    LOGGER.v("Visible events map="+String.valueOf(visibleEvents));

                    EventDispatcher.getInstance().publishEmptyEvent();
                }
            }
        });
    }

    @Override
    public void onNotificationSticky(EventView eventView) {
        String key = eventView.getEvent().getMessageId();
        LOGGER.d("onNotificationSticky " + key);
        if (!visibleEvents.isEmpty()) {
            Event visibleEvent = visibleEvents.get(key);
            if (visibleEvent != null) {
                visibleEvent.setSticky(true);
            }
        }
    }

    @Override
    public void onNotificationExpanded(EventView eventView) {
        Activity context = hostActivity.get();
        if (context == null) {
            LOGGER.w("Not expanding notification because activity is null.");
        } else {
            eventsRenderer.onNotificationExpanded(eventView, context);
        }
    }

    @Override
    public void onNotificationActioned(Action action, EventView growlNotification) {
        Activity context = hostActivity.get();
        if (context == null) {
            LOGGER.d("Not handling action "+String.valueOf(action)+" because activity is null.");
            return;
        }

        // The tapped notification's hide is posted and the analytics event logged before the
        // action is handled.
        onNotificationHidden(growlNotification);
        performAnalytics(growlNotification);
        EventActionEngine.getInstance().handleAction(action, context, notificationContext);
    }

    private void performAnalytics(EventView growlNotification) {
        Tracker.get().logEventWithParams(growlNotification.event.getEvent());
    }

    /**
     * Always removes the head of the queue, and returns true only if that event may be shown. A
     * null, expired, already visible, UNKNOWN-action or context-rejected event is dropped rather
     * than retried.
     */
    private boolean canShowEvent(Event nextEvent, Activity activity) {

        //check if we must show this notification
        boolean shown = false;

        if (nextEvent == null) {
            enqueuedEvents.poll();
            return shown;
        }

        if (hasExpired(nextEvent)) {
            LOGGER.i("Not showing next notification because it has expired.");
            enqueuedEvents.poll();
            return shown;
        }

        if (visibleEvents.containsKey(nextEvent.getMessageId())) {
            LOGGER.w("Dropping notification because it is already shown.");
            enqueuedEvents.poll();
            return shown;
        }

        //drop events whose first action is unknown
        if (nextEvent.getActions() != null &&
                !nextEvent.getActions().isEmpty() &&
                ActionType.UNKNOWN == nextEvent.getActions().get(0).getType()) {
            LOGGER.w("Ignoring unknown action for event");
            enqueuedEvents.poll();
            return shown;
        }

        if (!contextBasedEventFilter.isAllowedOnContext(nextEvent, notificationContext)) {
            LOGGER.i("Event=[class="+ nextEvent.getNotificationClass() + "] is not allowed on context " +notificationContext.name());
            enqueuedEvents.poll();
            return shown;
        }

        enqueuedEvents.poll();
        shown = true;
        return shown;
    }

    /**
     * getExpires is compared in whole seconds since the epoch. At 5,999 ms the current time reads
     * 5 s, so an event expiring at 5 is still shown and one expiring at 4 is dropped.
     */
    private boolean hasExpired(Event nextEvent) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long time = cal.getTimeInMillis();
        return TimeUnit.MILLISECONDS.toSeconds(time) > nextEvent.getExpires();
    }

    /**
     * Sets the host activity and redraws the visible events that still pass the context filter and
     * either have time left or are sticky; the rest are dropped. Remaining time is the timeout
     * minus the time already shown: a 5,000 ms timeout after 2,000 ms shown restarts with 3,000
     * ms.
     */
    public void resumeShowingNotifications(WeakReference<Activity> activity) {
        hostActivity = activity;
        Activity context = hostActivity.get();
        if (context != null) {
            LOGGER.d("Resuming active notifications. Number = %d. activity = %s", visibleEvents.size(), context.getClass().getSimpleName());

            // Removals are collected and applied after the loop, so the values view is not changed
            // while it is being walked.
            LinkedList<String> eventsToRemove = new LinkedList<>();
            for (Event visibleEvent : visibleEvents.values()) {
                if (contextBasedEventFilter.isAllowedOnContext(visibleEvent, notificationContext)
                        && (visibleEvent.getTimeoutMs() > visibleEvent.getShowingTimeMs() || visibleEvent.isSticky())) {
                    LOGGER.d("Resuming notification. messageId=" + visibleEvent.getMessageId());
                    visibleEvent.setTimeoutMs(visibleEvent.getTimeoutMs() - visibleEvent.getShowingTimeMs());
                    visibleEvent.initStartedShowingTime();
                    EventView eventView = new GrowlNotification(visibleEvent);
                    eventsRenderer.show(eventView, hostActivity);

                } else {
                    LOGGER.d("Not resuming the notification since timeout has expired or has not passed the filter.");

                    eventsToRemove.add(visibleEvent.getMessageId());
                }
            }

            for (String msgId : eventsToRemove) {
                visibleEvents.remove(msgId);
            }

            if(!enqueuedEvents.isEmpty()) {
                if(visibleEvents.size() < MAX_NR_SHOWN_EVENTS) {
                    EventDispatcher.getInstance().publishEmptyEvent();
                }
            }
        } else {
            LOGGER.d("Not resuming active notifications. activity is null");
        }
    }

    /**
     * Stores how long each visible event has been shown, so resumeShowingNotifications can
     * subtract it from the timeout, then clears the rendered views. visibleEvents keeps its
     * entries, so they can reappear on resume.
     */
    public void pauseShowingNotifications(WeakReference<Activity> activity) {
        if (activity == null) {
            LOGGER.d("Not pausing active notifications. weak reference is null");
            return;
        }
        Activity context = activity.get();
        if (context != null) {
            LOGGER.d("Pausing active notifications. Number = "+visibleEvents.size()+" activity: "+context.getClass().getSimpleName());

            for (Event visibleEvent : visibleEvents.values()) {
                visibleEvent.setShowingTimeMs();
            }
            eventsRenderer.clearNotifications(hostActivity);

        } else {
            LOGGER.d("Not pausing active notifications. activity is null");
        }
    }

    public void setNotificationContext(NotificationContext notificationContext) {
        this.notificationContext = notificationContext;
    }

    public NotificationContext getNotificationContext() {
        return notificationContext;
    }

    /**
     * Empties both the queue and the visible map without calling the renderer on views already
     * drawn.
     */
    public void invalidateAllNotifications() {

        enqueuedEvents.clear();
        visibleEvents.clear();
    }
}
