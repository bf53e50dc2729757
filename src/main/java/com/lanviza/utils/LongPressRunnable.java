/*
 * A delayed task that marks its tap listener as long-pressed when it runs. If cancel was called
 * first, running it does nothing.
 */
package com.lanviza.utils;

class LongPressRunnable implements ViewTracker.CancelableRunnable {
    final TapGestureListener listener;
    private boolean cancelled;

    LongPressRunnable(TapGestureListener listener) {
        this.listener = listener;
        cancelled = false;
    }

    public void run() {
        if (cancelled)
            return;
        listener.longPressed = true;
    }

    public void cancel() {
        cancelled = true;
    }
}
