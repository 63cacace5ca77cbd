package com.syvovik.client.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Slide-to-confirm control. The thumb starts at the left end and has to be dragged to the right
 * end; letting it go there calls OnSlideListener.onSlide, letting it go anywhere else slides it
 * back. After a completed slide the thumb stays at the end until reset() is called.
 */
public class Slider extends SeekBar {

    private static final int MAX = 100;

    private static final long SNAP_BACK_DURATION_MS = 200;

    private OnSlideListener onSlideListener;

    /** True while a drag that started on the thumb is going on. */
    private boolean dragging;

    public Slider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Slider(Context context) {
        super(context);
        init();
    }

    private void init() {
        setMax(MAX);
        setProgress(0);
    }

    public void setOnSlideListener(OnSlideListener onSlideListener) {
        this.onSlideListener = onSlideListener;
    }

    /** Moves the thumb back to the start, so the control can be slid again. */
    public void reset() {
        dragging = false;
        setProgress(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the thumb starts a slide; a tap elsewhere on the track does not
                // move it there.
                if (getProgress() != 0 || !isOnThumb(event.getX())) {
                    return false;
                }
                dragging = true;
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                super.onTouchEvent(event);
                dragging = false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && getProgress() >= getMax()) {
                    if (onSlideListener != null) {
                        onSlideListener.onSlide();
                    }
                } else {
                    ObjectAnimator.ofInt(this, "progress", getProgress(), 0)
                            .setDuration(SNAP_BACK_DURATION_MS).start();
                }
                return true;
            default:
                return dragging && super.onTouchEvent(event);
        }
    }

    /** The thumb is at the start, so it covers the track's left end up to one thumb width. */
    private boolean isOnThumb(float x) {
        int thumbWidth = getThumb() != null ? getThumb().getIntrinsicWidth() : 0;
        return x <= getPaddingLeft() + Math.max(thumbWidth, getHeight()) * 1.5f;
    }

    public interface OnSlideListener {
        void onSlide();
    }
}
