/*
 * Turns gesture callbacks into tap reports for its ViewTracker. Each down schedules a
 * LongPressRunnable to run after the system long-press timeout. A confirmed single tap is then
 * reported as LONG if that runnable already ran, and SHORT otherwise, while double taps are
 * reported as DOUBLE. Flings, scrolls and double-tap events cancel the pending long press, and
 * nothing is reported while the tracker is paused.
 */
package com.lanviza.utils;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
    final ViewTracker viewTracker;
    /**
     * Read once when the listener is created, so later changes to the system setting are not
     * picked up.
     */
    private final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    boolean longPressed = false;
    private ViewTracker.CancelableRunnable pendingLongPress;

    TapGestureListener(ViewTracker tracker) {
        viewTracker = tracker;
    }

    private void scheduleLongPress() {
        pendingLongPress = new LongPressRunnable(this);
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one.
        new Handler().postDelayed(pendingLongPress, longPressTimeout);
    }

    private void cancelLongPress() {
        if (pendingLongPress != null) {
            pendingLongPress.cancel();
            pendingLongPress = null;
        }
        longPressed = false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        cancelLongPress();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        cancelLongPress();
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (viewTracker.paused) {
            cancelLongPress();
            return true;
        }
        cancelLongPress();
        scheduleLongPress();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        cancelLongPress();
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (viewTracker.paused) {
            cancelLongPress();
            return true;
        }
        viewTracker.handleTouch(e, ViewTracker.TapType.DOUBLE);
        cancelLongPress();
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (viewTracker.paused) {
            cancelLongPress();
            return true;
        }
        // A long press only flags the next confirmed tap and sends nothing on its own.
        viewTracker.handleTouch(e, longPressed ? ViewTracker.TapType.LONG : ViewTracker.TapType.SHORT);
        cancelLongPress();
        return true;
    }
}
