/*
 * Detects horizontal swipes over the hero area and reports them, along with taps, to a Listener,
 * while letting vertical drags reach the scrolling parent. dispatchTouchEvent sees every event
 * first and decides the gesture's axis. Once the axis is horizontal, onInterceptTouchEvent takes
 * the stream from the children, and onTouchEvent judges the swipe on release. State is reset at
 * each ACTION_DOWN and after up or cancel.
 */
package com.gallatia.app;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

final class HeroSwipeLayout extends FrameLayout {

    interface Listener {
        boolean canSwipe();
        void onTouching(boolean touching);
        void onSwipe(int direction);
    }

    private final Listener listener;
    private final int slop;
    private boolean tracking, horizontal, vertical, cancelled;
    private float startX, startY;
    private View excludedHeader;

    HeroSwipeLayout(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void excludeHeader(View header) { excludedHeader = header; }

    private void allowParent(boolean allow) {
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(!allow);
    }

    private void finishTouch() {
        boolean wasTracking = tracking;
        tracking = horizontal = vertical = cancelled = false;
        allowParent(true);
        if (wasTracking) listener.onTouching(false);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            finishTouch();
            // Touches above the excluded header's bottom edge are not tracked. For tracked
            // touches, the parent is barred from intercepting until the axis is known.
            tracking = listener.canSwipe() && (excludedHeader == null
                    || event.getY() >= excludedHeader.getBottom());
            if (tracking) {
                startX = event.getX();
                startY = event.getY();
                allowParent(false);
                listener.onTouching(true);
            }
        } else if (tracking && action == MotionEvent.ACTION_POINTER_DOWN) {
            cancelled = true;
            allowParent(true);
        } else if (tracking && !cancelled && action == MotionEvent.ACTION_MOVE
                && !horizontal && !vertical) {
            float dx = Math.abs(event.getX() - startX);
            float dy = Math.abs(event.getY() - startY);
            // Horizontal needs dx past the touch slop and 25% larger than dy. A vertical lock
            // hands the gesture back to the parent so it can scroll.
            if (dx > slop && dx > dy * 1.25f) {
                horizontal = true;
            } else if (dy > slop && dy >= dx) {
                vertical = true;
                allowParent(true);
            }
        }
        boolean handled = super.dispatchTouchEvent(event);
        // The reset comes after dispatch so that onTouchEvent still sees the tracking flags for
        // the final ACTION_UP.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) finishTouch();
        return handled;
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        return tracking && horizontal;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!tracking) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - startX;
            float dy = event.getY() - startY;
            // A release counts as a swipe when it travels at least the larger of 48dp and 12% of
            // the width. On a 1000px view at density 2, that is max(96, 120) = 120px. A leftward
            // drag (dx < 0) reports 1 and a rightward one -1.
            if (!cancelled && horizontal && Math.abs(dx) >= Math.max(Ui.dp(getContext(), 48),
                    getWidth() * .12f) && Math.abs(dx) > Math.abs(dy) * 1.25f) {
                listener.onSwipe(dx < 0 ? 1 : -1);
            } else if (!horizontal && !vertical && !cancelled) {
                // A tracked gesture that never locked an axis and had no second finger is treated
                // as a tap.
                performClick();
            }
        }
        // Consuming every tracked event keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override public boolean performClick() { return super.performClick(); }

    @Override protected void onDetachedFromWindow() {
        finishTouch();
        super.onDetachedFromWindow();
    }
}
