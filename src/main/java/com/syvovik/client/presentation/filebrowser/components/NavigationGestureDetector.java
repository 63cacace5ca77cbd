package com.syvovik.client.presentation.filebrowser.components;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

/**
 * Turns horizontal flings into history navigation: a fling to the left calls onSwipeNext, a fling
 * to the right calls onSwipeBack.
 */
public class NavigationGestureDetector extends GestureDetector.SimpleOnGestureListener {

    /** Minimum horizontal travel of a swipe, in pixels. */
    private static final int SWIPE_MIN_DISTANCE = 120;

    /** Minimum horizontal speed of a swipe, in pixels per second. */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private final NavigationGestureDetectorListener listener;

    public NavigationGestureDetector(NavigationGestureDetectorListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // Mostly horizontal, long and fast enough; vertical flings are left to the list.
        if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SWIPE_MIN_DISTANCE
                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            if (dx < 0) {
                listener.onSwipeNext();
            } else {
                listener.onSwipeBack();
            }
            return true;
        }
        return false;
    }

    /**
     * Feeds a view's touches to the GestureDetector built on this listener.
     */
    public class NavigationGestureTouchListener implements View.OnTouchListener {

        private final GestureDetector gestureDetector;

        public NavigationGestureTouchListener(GestureDetector gestureDetector) {
            this.gestureDetector = gestureDetector;
        }

        /**
         * A list keeps all its touches (scrolling, clicks) and only shares them with the detector.
         * Any other view (e.g. an empty-folder view) takes the touches, or it would not see the
         * rest of the gesture after the first one.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            return !(v instanceof AbsListView);
        }
    }
}
