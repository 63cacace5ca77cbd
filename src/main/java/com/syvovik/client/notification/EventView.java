/*
 * Base for one on-screen notification, holding its Event, its created View, the listener it
 * reports to and flags EventsRenderer reads. The renderer calls the two-argument onCreateView,
 * then updateUIAfterDimensionsAreAvailable once layout gives a size. The timeout runnable and
 * invalidation flag let a hide cancel a pending timeout even if removeCallbacks misses it.
 */
package com.syvovik.client.notification;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.syvovik.client.notification.model.Event;

public abstract class EventView {

    protected OnEventViewListener eventViewListener;

    protected Runnable onClickListener;

    protected Event event;

    protected boolean expanded;

    protected View view;

    /**
     * Reset to false when a view is created and set true by updateUIAfterDimensionsAreAvailable;
     * EventsRenderer uses it to run layout-time setup once per view.
     */
    protected boolean uiUpdated;

    private Runnable timeoutRunnable;

    /**
     * Volatile so the timeout runnable sees a set made elsewhere; once set it is never cleared.
     */
    private volatile boolean runnableInvalidated;

    protected View onCreateView(Activity activity, OnEventViewListener eventViewListener) {
        this.eventViewListener = eventViewListener;
        View view = onCreateView(activity);
        this.view = view;
        this.uiUpdated = false;
        return view;
    }

    protected void unexpand(Activity activity) {
        this.expanded = false;
    }

    public void updateUIAfterDimensionsAreAvailable(Activity activity) {
        uiUpdated = true;
    }

    void registerGestureListener(View layout, final GestureDetector gestureDetector) {

        layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning false leaves the touch unconsumed, so the view's own handling still
                // gets it after the detector.
                return false;
            }

        });
    }

    protected abstract View onCreateView(Activity activity);

    public Runnable getTimeoutRunnable() {
        return timeoutRunnable;
    }

    public void setTimeoutRunnable(Runnable timeoutRunnable) {
        this.timeoutRunnable = timeoutRunnable;
    }

    protected void hide() {
        eventViewListener.onNotificationHidden(this);
    }

    public Event getEvent() {
        return event;
    }

    @Override
    public String toString() {
        return "EventView{" + "eventViewListener=" + eventViewListener + ", onClickListener=" + onClickListener + ", event=" + event
                + ", expanded=" + expanded + ", view=" + view + ", uiUpdated=" + uiUpdated + ", timeoutRunnable=" + timeoutRunnable + "}";
    }

    public void invalidateTimeoutRunnable() {
        runnableInvalidated = true;

    }

    public boolean isTimeoutRunnableInvalidated() {
        return runnableInvalidated;
    }
}
