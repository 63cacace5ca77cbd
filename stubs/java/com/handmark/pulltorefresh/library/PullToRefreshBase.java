// Stand-in for the outside pull-to-refresh library (PullToRefreshBase); written from the app's callers only.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A vertical container with a refresh header above a scrollable view. Dragging down while the
 * view is at its top shows the header; releasing far enough starts a refresh and calls the
 * listener. The owner ends the refresh with onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final float FRICTION = 2.0f;
    private static final int REFRESH_HEADER_DP = 48;

    private final T refreshableView;
    private final LinearLayout header;
    private final ProgressBar headerProgress;
    private final TextView headerText;
    private final int touchSlop;
    private final int refreshHeight;

    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;
    private boolean beingDragged;
    private float initialX;
    private float initialY;
    private int pullHeight;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, REFRESH_HEADER_DP,
                context.getResources().getDisplayMetrics());

        header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER);
        headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        headerProgress.setIndeterminate(true);
        headerProgress.setVisibility(View.GONE);
        header.addView(headerProgress, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        headerText = new TextView(context);
        headerText.setGravity(Gravity.CENTER);
        headerText.setPadding(refreshHeight / 6, 0, 0, 0);
        header.addView(headerText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        header.setVisibility(View.GONE);
        addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));

        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
    }

    /** Builds the scrollable child; called once from the constructor. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the scrollable child shows its very top, so a downward drag is a pull. */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Shows the refreshing header and calls the listener, as a completed pull does. Does nothing
     * while a refresh is already running.
     */
    public final void setRefreshing() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        showHeader(refreshHeight, true);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
    }

    /** Ends the refresh and hides the header. */
    public final void onRefreshComplete() {
        // Resets even when no refresh is running, which drops a pull in progress; the library's
        // onRefreshComplete does nothing unless it is refreshing.
        refreshing = false;
        beingDragged = false;
        hideHeader();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isEnabled() || (refreshing && !beingDragged)) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            beingDragged = false;
            initialX = ev.getX();
            initialY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            if (beingDragged) {
                onPull(ev.getY() - initialY);
                return true;
            }
            if (!isReadyForPull()) {
                // The pull is measured from where the list reached its top.
                initialX = ev.getX();
                initialY = ev.getY();
                break;
            }
            float dy = ev.getY() - initialY;
            float dx = ev.getX() - initialX;
            if (dy > touchSlop && dy > Math.abs(dx)) {
                beingDragged = true;
                // The child stops handling this gesture.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                onPull(dy);
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (beingDragged) {
                beingDragged = false;
                boolean release = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && pullHeight >= refreshHeight;
                if (release && onRefreshListener != null) {
                    setRefreshing();
                } else {
                    hideHeader();
                }
                return true;
            }
            break;
        default:
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void onPull(float distance) {
        int height = Math.max(0, Math.round(distance / FRICTION));
        showHeader(height, false);
    }

    private void showHeader(int height, boolean loading) {
        pullHeight = height;
        headerProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading) {
            headerText.setText("Loading\u2026");
        } else {
            headerText.setText(height >= refreshHeight ? "Release to refresh" : "Pull to refresh");
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) header.getLayoutParams();
        // The header is resized here and jumps straight to each height; the library instead
        // scrolls the whole layout to reveal its header and animates it back on release.
        lp.height = height;
        header.setLayoutParams(lp);
        header.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
    }

    private void hideHeader() {
        showHeader(0, false);
    }
}
