/*
 * Shows notification views in a container laid over an activity's window, tracks which are visible
 * and removes them on timeout, swipe, hide or a full clear. show inflates a wrapper into the decor
 * root view on first use, creates the row, schedules a timeout for non-sticky events and waits for
 * the first layout to wire gestures. onNotificationHidden and clearNotifications cancel timeouts,
 * drop views and detach the wrapper once nothing is visible. Subclasses supply the layout ids and
 * row placement.
 */
package com.syvovik.client.notification;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syvovik.client.R;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.SyvoVikApplication;
import com.syvovik.client.presentation.util.DisplayUtil;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public abstract class EventsRenderer {

    public static final int CAPACITY = 3;

    /**
     * Minimum rightward finger travel, in dp, for a fling to count as a swipe-out.
     */
    private static final int MIN_FLING_DISTANCE_DP = 50;

    protected static final Logger LOGGER = Logger.getInstance(EventsRenderer.class);

    /**
     * Built on first show and reset to null when the last notification is hidden or on clear, so
     * the next show inflates a fresh wrapper.
     */
    protected LinearLayout growlContainer;

    private RelativeLayout growlWrapper;

    /**
     * Notifications on screen in show order; when it empties, the wrapper is detached.
     */
    protected LinkedList<EventView> visibleNotifications = new LinkedList<EventView>();

    protected OnEventViewListener onEventViewListener;

    public void show(final EventView growlNotification, final WeakReference<Activity> weakActivity) {
        LOGGER.d("show()");

        // If the weakly held activity is gone, nothing is shown or recorded.
        final Activity context = weakActivity.get();
        if (context == null) {
            LOGGER.w("Not showing notification notification because the activity is empty.");
        } else {
            // With notifications switched off the notification is dropped, not queued or added to
            // visibleNotifications.
            boolean notificationStatus = SyvoVikApplication.getInstance().getConfiguration().getNotificationStatus();
            if (notificationStatus) {
                LOGGER.v("Rendering notification: " + growlNotification);
                LinearLayout growlParent = getGrowlContainer(context);
                // onCreateView stores the listener and view and resets uiUpdated, so the layout
                // listener below runs setup for this view.
                final View growlView = growlNotification.onCreateView(context, onEventViewListener);
                visibleNotifications.add(growlNotification);
                if (!growlNotification.getEvent().isSticky()) {
                    growlNotification.setTimeoutRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // Guards against the case where the runnable was invalidated by a hide
                            // or a sticky switch but removeCallbacks did not remove it, so the
                            // view is not hidden twice.
                            if (!growlNotification.isTimeoutRunnableInvalidated()) {
                                LOGGER.d("Hiding notification due to timeout. Activity = %s", context.getClass().getSimpleName());

                                EventsRenderer.this.onEventViewListener.onNotificationHidden(growlNotification);
                            } else {
                                LOGGER.w("removeCallbacks for timeoutRunnable was called, but it did not succeed. Manually preventing from executing the timeout . Activity = %s", context.getClass()
                                        .getSimpleName());
                            }
                        }
                    });
                }
                // Posted on the container; for example a getTimeoutMs of 5000 hides the row about
                // five seconds later unless cancelled.
                growlParent.postDelayed(growlNotification.getTimeoutRunnable(), growlNotification.getEvent().getTimeoutMs());

                // Width is only known after layout. The uiUpdated check limits setup to once per
                // created view, and the listener removes itself once setup is done.
                growlView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        // Read again at layout time, since the activity may have been collected
                        // after show.
                        Activity context = weakActivity.get();
                        if (context == null) {
                            LOGGER.w("Not calling updateUIAfterDimensionsAreAvailable because the activity is empty.");
                        } else if (!growlNotification.uiUpdated) {
                            growlNotification.updateUIAfterDimensionsAreAvailable(context);
                            // Built after updateUIAfterDimensionsAreAvailable so it captures the
                            // click runnable the subclass sets there.
                            GestureDetector gestureDetector = buildGestureDetector(context, growlNotification, growlNotification.onClickListener);
                            growlNotification.registerGestureListener(growlView, gestureDetector);
                        }
                        if (growlNotification.uiUpdated) {
                            growlView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                    }

                });

                // Added last, after the listener is attached, so the first layout pass reaches it.
                addRowToContainer(growlParent, growlView, getRowLayoutParams());
            }
        }
    }

    protected LinearLayout.LayoutParams getRowLayoutParams() {
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        viewParams.topMargin = DisplayUtil.fromDpToPx(20);
        return viewParams;
    }

    /**
     * Inflates once and reuses the container; the wrapper is added to the window's root view so it
     * overlays the activity content.
     */
    protected LinearLayout getGrowlContainer(Activity context) {
        if (growlContainer == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            RelativeLayout wrapper = (RelativeLayout) inflater.inflate(getGrowlContainerLayoutId(), null);
            growlContainer = (LinearLayout) wrapper.findViewById(getGrowlContainerId());

            ViewGroup parentView = (ViewGroup) context.getWindow().getDecorView().getRootView();
            parentView.addView(wrapper);
            growlWrapper = wrapper;
        }

        return growlContainer;
    }

    /**
     * Removes the wrapper from its parent if it has one, then always forgets it.
     */
    private void detachGrowlWrapper() {
        if (growlWrapper != null && growlWrapper.getParent() instanceof ViewGroup) {
            ((ViewGroup) growlWrapper.getParent()).removeView(growlWrapper);
        }
        growlWrapper = null;
    }

    private GestureDetector buildGestureDetector(final Activity activity, final EventView eventView, final Runnable onClickListener) {

        return new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;
                // Only a left-to-right drag counts, velocity and vertical motion are ignored; e.g.
                // x going from 10 to 200 px fires when 190 exceeds the converted 50 dp.
                if (e2.getX() - e1.getX() > DisplayUtil.fromDpToPx(MIN_FLING_DISTANCE_DP)) {
                    performSwipeAnimation(activity, eventView);
                    result = true;
                }

                return result;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // With no click runnable the default SimpleOnGestureListener result is returned.
                boolean success;
                if (onClickListener != null) {
                    onClickListener.run();
                    success = true;
                } else {
                    success = super.onSingleTapConfirmed(e);
                }

                return success;
            }
        });
    }

    protected void performSwipeAnimation(final Activity activity, final EventView eventView) {
        LOGGER.d("performSwipeAnimation() messageId=" + eventView.getEvent().getMessageId());
        Animation swipeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.swipe_out_animation);
        swipeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding is posted to the view's queue, so the view is removed after the animation
                // callback returns.
                eventView.view.post(new Runnable() {
                    @Override
                    public void run() {
                        onEventViewListener.onNotificationHidden(eventView);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }
        });
        eventView.view.startAnimation(swipeOutAnimation);
    }

    /**
     * Marks this one expanded and calls unexpand on every other visible sticky notification;
     * non-sticky ones are left alone.
     */
    public final void onNotificationExpanded(final EventView expandedNotification, Activity context) {
        LOGGER.d("onNotificationExpanded() messageId=" + expandedNotification.getEvent().getMessageId());
        expandedNotification.expanded = true;
        // unexpand all other sticky notifications
        for (EventView eventView : visibleNotifications) {
            if ((!expandedNotification.equals(eventView)) && eventView.getEvent().isSticky()) {
                eventView.unexpand(context);
            }
        }
    }

    public void onNotificationHidden(final EventView growlNotification, final WeakReference<Activity> weakActivity) {
        LOGGER.d("onNotificationHidden() %s", growlNotification.getEvent().getMessageId());
        Activity context = weakActivity.get();
        if (context == null) {
            LOGGER.w("Not hiding notification notification because the activity is null.");
        } else {
            LOGGER.v("Hiding active notification: %s %s", growlNotification, context.getClass().getSimpleName());
            // Relies on growlContainer being non-null, which holds while some shown notification
            // has not yet been hidden or cleared.
            growlContainer.removeView(growlNotification.view);

            View parentView = context.getWindow().getDecorView().getRootView();
            // The runnable is also invalidated, so a timeout that still fires does nothing.
            parentView.removeCallbacks(growlNotification.getTimeoutRunnable());
            growlNotification.invalidateTimeoutRunnable();
            visibleNotifications.remove(growlNotification);
            // Last one gone: detach the wrapper and drop the container so the next show builds a
            // new one.
            if (visibleNotifications.size() == 0) {
                detachGrowlWrapper();
                growlContainer.removeAllViews();
                growlContainer = null;
            }
        }
    }

    /**
     * Cancels every pending timeout, empties the list and detaches the overlay; a null reference
     * or a collected activity leaves everything in place.
     */
    public void clearNotifications(WeakReference<Activity> weakActivity) {
        if (weakActivity == null) {
            LOGGER.w("Not clearing notification notifications because the weak reference is null.");
        } else {
            Activity context = weakActivity.get();
            if (context == null) {
                LOGGER.w("Not clearing notification notifications because the activity is null.");
            } else {
                LOGGER.d("Dismissing active notifications. Number = %d %s", visibleNotifications.size(), context.getClass().getSimpleName());
                ViewGroup parentView = (ViewGroup) context.getWindow().getDecorView().getRootView();
                for (EventView notif : visibleNotifications) {
                    parentView.removeCallbacks(notif.getTimeoutRunnable());
                    notif.invalidateTimeoutRunnable();
                }
                detachGrowlWrapper();
                visibleNotifications.clear();
                // Checked because clear can run when nothing was shown since the last reset.
                if (growlContainer != null) {
                    growlContainer.removeAllViews();
                    growlContainer = null;
                }
            }
        }
    }

    protected abstract int getGrowlContainerId();

    protected abstract int getGrowlContainerLayoutId();

    /**
     * Subclasses decide where in the container the new row goes.
     */
    protected abstract void addRowToContainer(ViewGroup growlParent, View growlView, ViewGroup.LayoutParams rowLayoutParams);

    public void setOnEventViewListener(OnEventViewListener onEventViewListener) {
        this.onEventViewListener = onEventViewListener;
    }
}
