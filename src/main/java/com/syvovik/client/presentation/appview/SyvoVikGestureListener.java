/*
 * Turns Android gesture- and scale-detector callbacks into ClientLibGestureListener calls: taps,
 * scrolls with per-second velocities, pinches with a clamped running scale, and long taps that can
 * turn into drags. onMoveUnhandled, onUpUnhandled and onCancel are called from outside and close
 * the long-tap and scroll states. Long-tap drags and stops are also reported to the
 * SurfaceViewGestureListener.
 */
package com.syvovik.client.presentation.appview;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.syvovik.client.clientlib.ClientLibGestureListener;
import com.syvovik.client.logging.Logger;

public class SyvoVikGestureListener extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

    public static final int LONG_TAP_START_THRESHOLD = 10;//in device units
    private Logger LOGGER = Logger.getInstance(SyvoVikGestureListener.class);
    private ClientLibGestureListener clientLibGestureListener;
    private SurfaceViewGestureListener surfaceViewGestureListener;
    private float scaleFactor = 1;

    /**
     * Zero means no scroll is open. The first onScroll then reports onScrollStart, and
     * tryFinishScrolling resets it to zero.
     */
    private long lastEventTime;
    private float lastXVelocity;
    private float lastYVelocity;
    private boolean longPressMoveInProgress;
    private PointF longTapStartCoordinates = new PointF();
    private boolean longPressStartInProgress;
    /**
     * Starts true so that an up or cancel with no prior long press reports no onLongTapEnd.
     */
    private boolean longPressStartEnded = true;

    SyvoVikGestureListener(ClientLibGestureListener clientLibGestureListener,
                           SurfaceViewGestureListener surfaceViewGestureListener) {
        this.clientLibGestureListener = clientLibGestureListener;
        this.surfaceViewGestureListener = surfaceViewGestureListener;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        longPressStartEnded = false;
        longPressStartInProgress = true;

        longTapStartCoordinates.x = e.getX();
        longTapStartCoordinates.y = e.getY();

        clientLibGestureListener.onLongTapStart((int) longTapStartCoordinates.x,
                (int) longTapStartCoordinates.y);
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dX, float dY) {
        if (lastEventTime == 0) {
            lastEventTime = e1.getEventTime();
            clientLibGestureListener.onScrollStart((int) e1.getX(), (int) e1.getY());
        }

        // Velocity is distance over the milliseconds since the previous scroll event, scaled to
        // per second: dX 20 over 16 ms gives 1250.
        long deltaEventTime = e2.getEventTime() - lastEventTime;
        lastXVelocity = dX / deltaEventTime * 1000f;
        lastYVelocity = dY / deltaEventTime * 1000f;
        clientLibGestureListener.onScrollMove((int) e2.getX(), (int) e2.getY(), lastXVelocity, lastYVelocity);
        lastEventTime = e2.getEventTime();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int actionType = e2.getAction() & MotionEvent.ACTION_MASK;
        // Only a fling that ends on finger-up closes the scroll, and it uses the detector's
        // velocities.
        if (actionType == MotionEvent.ACTION_UP) {
            lastXVelocity = velocityX;
            lastYVelocity = velocityY;
            tryFinishScrolling(e2, velocityX, velocityY);
        }

        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // A double tap is forwarded as two taps at the same point.
        clientLibGestureListener.onTap((int) e.getX(), (int) e.getY());
        clientLibGestureListener.onTap((int) e.getX(), (int) e.getY());
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        clientLibGestureListener.onTap((int) e.getX(), (int) e.getY());
        return true;
    }

    private void tryFinishScrolling(MotionEvent e, float velocityX, float velocityY) {
        // With both velocities zero the scroll stays open, so lastEventTime keeps its value and
        // the next scroll emits no new onScrollStart.
        if (velocityX != 0 || velocityY != 0) {
            clientLibGestureListener.onScrollEnd((int) e.getX(), (int) e.getY(),
                    velocityX, velocityY);
            lastEventTime = 0;
            lastXVelocity = 0;
            lastYVelocity = 0;
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // A pinch cancels any long tap. An active long-tap drag is stopped on the surface side,
        // but no onLongTapEnd is sent here.
        longPressStartInProgress = false;
        if (longPressMoveInProgress) {
            surfaceViewGestureListener.onLongPressStop();
        }
        longPressMoveInProgress = false;
        scaleFactor *= detector.getScaleFactor();

        // The running scale is clamped to 0.1–5, so 4.0 times a step of 1.5 gives 6 and is
        // reported as 5. onScaleEnd resets it to 1 for the next pinch.
        scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
        clientLibGestureListener.onPinchMove((int) detector.getCurrentSpanX(), (int) detector.getCurrentSpanY(), scaleFactor);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        clientLibGestureListener.onPinchStart((int) detector.getCurrentSpanX(), (int) detector.getCurrentSpanY());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        clientLibGestureListener.onPinchEnd((int) detector.getCurrentSpanX(), (int) detector.getCurrentSpanY());
        scaleFactor = 1;
    }

    public void onMoveUnhandled(MotionEvent event) {
        // The long tap becomes a drag once the finger leaves the square of
        // ±LONG_TAP_START_THRESHOLD around its start. From (100,100), a move to (111,100)
        // qualifies and one to (110,100) does not.
        if (longPressStartInProgress && checkNormalLongTapEnd(event)) {
            longPressStartInProgress = false;
            longPressMoveInProgress = true;
        }

        if (longPressMoveInProgress) {
            longPressMoveInProgress = true;
            clientLibGestureListener.onLongTapMove((int) event.getX(), (int) event.getY());
            surfaceViewGestureListener.onLongPressMove(event);
        }
    }

    private boolean checkNormalLongTapEnd(MotionEvent event) {
        return event.getX() > longTapStartCoordinates.x + LONG_TAP_START_THRESHOLD
                || event.getX() < longTapStartCoordinates.x - LONG_TAP_START_THRESHOLD
                || event.getY() > longTapStartCoordinates.y + LONG_TAP_START_THRESHOLD
                || event.getY() < longTapStartCoordinates.y - LONG_TAP_START_THRESHOLD;
    }

    public void onUpUnhandled(MotionEvent event) {
        tryFinishScrolling(event, lastXVelocity, lastYVelocity);
        // tryFinishLongTap runs first and sets longPressStartEnded, so tryFinishLongTapMove then
        // only stops the surface-side drag and onLongTapEnd is sent once.
        tryFinishLongTap(event);
        tryFinishLongTapMove(event);
    }

    private void tryFinishLongTap(MotionEvent event) {
        if (!longPressStartEnded) {
            clientLibGestureListener.onLongTapEnd((int) event.getX(), (int) event.getY());
            longPressStartEnded = true;
            longPressStartInProgress = false;
        }
    }

    private void tryFinishLongTapMove(MotionEvent event) {
        if (longPressMoveInProgress) {
            longPressMoveInProgress = false;

            if (!longPressStartEnded) {
                clientLibGestureListener.onLongTapEnd((int) event.getX(), (int) event.getY());
            }
            surfaceViewGestureListener.onLongPressStop();
        }
    }

    /**
     * A cancelled touch is closed like a finger-up, ending the scroll and the long tap at the
     * event's position.
     */
    public void onCancel(MotionEvent event) {
        tryFinishScrolling(event, lastXVelocity, lastYVelocity);
        tryFinishLongTap(event);
        tryFinishLongTapMove(event);
    }
}
