package com.lanviza.hooks.sensors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import com.lanviza.events.EventQueue;
import com.lanviza.model.Event;
import com.lanviza.utils.ViewFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

/**
 * Watches the app's root views for what ViewTracker, which sees each touch, tap and key through
 * the window's callback, does not report. Touches: switches between touch mode and key
 * navigation, queued as event 39 {"kind": "touchMode", "touchMode"} when the mode differs from
 * the one queued last. Gestures: scrolls of a window's content (by finger, fling, keys or the
 * app), one event 39 {"kind": "scroll", "duration" (ms)} per run of scrolling that ends after
 * 300 ms without movement. A timer thread looks the root views up every second; listeners are
 * added and removed on the main thread. It goes on while the session's recording is paused:
 * nothing pauses it. The start methods do not need their context.
 */
public class GestureMonitor {

    static final int TYPE = 39;
    private static final long SCAN_INTERVAL_MS = 1000;
    /**
     * A run of scrolling ends once no scroll change has come for this long. For example, changes
     * at 0, 100 and 250 ms give one event with duration 250, queued at about 550 ms.
     */
    private static final long SCROLL_END_MS = 300;

    /**
     * The listeners, the scroll-end runnable and lastTouchMode are only used through this
     * main-thread handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // guarded by itself; listeners are only added and removed on the main thread
    private final Map<View, Watcher> watchers = new WeakHashMap<>();
    /**
     * Volatile because begin and stop set it under the lock, while report reads it on the main
     * thread without the lock.
     */
    private volatile EventQueue queue;
    private volatile boolean touches = false;
    private volatile boolean gestures = false;
    // only touched on the main thread
    private Boolean lastTouchMode;
    private Timer timer;

    /**
     * Starts reporting touch mode switches into the queue.
     */
    public void startTouches(Context context, EventQueue queue) {
        touches = true;
        // Calling both start methods, or one of them twice, only swaps the queue. The one timer
        // keeps scanning.
        begin(queue);
    }

    /**
     * Starts reporting scrolls into the queue.
     */
    public void startGestures(Context context, EventQueue queue) {
        gestures = true;
        begin(queue);
    }

    /**
     * Stops reporting and takes the listeners off every root view.
     */
    public void stop() {
        // Once the queue is null, report drops anything a listener still delivers before the
        // detach below has run.
        synchronized (this) {
            touches = false;
            gestures = false;
            queue = null;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        // Removing the listeners runs on the main thread, where they were added. The map is copied
        // and cleared under its lock, and the views are detached outside it, so the timer thread's
        // scan is not held up.
        onMain(new Runnable() {
            @Override
            public void run() {
                // Cleared so that after a restart, the first touch mode switch is queued even if
                // it matches the last one before stop.
                lastTouchMode = null;
                List<Map.Entry<View, Watcher>> entries;
                synchronized (watchers) {
                    entries = new ArrayList<>(watchers.entrySet());
                    watchers.clear();
                }
                for (Map.Entry<View, Watcher> entry : entries) {
                    entry.getValue().detach(entry.getKey());
                }
            }
        });
    }

    private synchronized void begin(EventQueue queue) {
        this.queue = queue;
        if (timer != null) {
            return;
        }
        // A daemon thread, so the scan does not keep the process alive. A delay of 0 scans at
        // once.
        timer = new Timer("lanviza-gestures", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                scan();
            }
        }, 0, SCAN_INTERVAL_MS);
    }

    /**
     * Runs on the timer thread: hands root views not watched yet to the main thread.
     */
    private void scan() {
        View[] roots = ViewFinder.findRootViews();
        if (roots == null) {
            return;
        }
        // Each root is put in the map on the timer thread, before it is attached. The next scan
        // then does not hand it over again while the post is pending.
        final List<View> added = new ArrayList<>();
        synchronized (watchers) {
            for (View root : roots) {
                if (root != null && !watchers.containsKey(root)) {
                    watchers.put(root, new Watcher());
                    added.add(root);
                }
            }
        }
        if (added.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (View root : added) {
                    Watcher watcher;
                    synchronized (watchers) {
                        watcher = watchers.get(root);
                    }
                    // a stop in between has emptied the map
                    if (watcher != null) {
                        watcher.attach(root);
                    }
                }
            }
        });
    }

    /**
     * Runs inline on the main thread, so a stop called there has detached everything by the time
     * it returns.
     */
    private void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private void report(Map<String, Object> data) {
        // The volatile field is read once, so a stop between the check and the use cannot null it.
        EventQueue target = queue;
        if (target != null) {
            target.addEvent(new Event(TYPE, data));
        }
    }

    /**
     * The listeners on one root view's tree. It holds no reference to the view, so the map can
     * let a removed window go.
     */
    private class Watcher implements ViewTreeObserver.OnScrollChangedListener,
            ViewTreeObserver.OnTouchModeChangeListener {

        /**
         * -1 means no run is in progress. Both fields are only used on the main thread.
         */
        private long scrollStart = -1;
        private long lastScroll;

        private final Runnable scrollEnd = new Runnable() {
            @Override
            public void run() {
                if (scrollStart < 0) {
                    return;
                }
                Map<String, Object> data = new HashMap<>(2);
                data.put("kind", "scroll");
                // The duration runs from the first change to the last, without the 300 ms wait. A
                // single change gives 0.
                data.put("duration", lastScroll - scrollStart);
                // Reset even when gestures are off, so the next run starts fresh.
                scrollStart = -1;
                if (gestures) {
                    report(data);
                }
            }
        };

        void attach(View root) {
            ViewTreeObserver observer = root.getViewTreeObserver();
            observer.addOnScrollChangedListener(this);
            observer.addOnTouchModeChangeListener(this);
        }

        void detach(View root) {
            // A pending run end is dropped, so a scroll in progress at stop queues nothing.
            mainHandler.removeCallbacks(scrollEnd);
            ViewTreeObserver observer = root.getViewTreeObserver();
            // A tree's observer can be dead by now, and removing listeners from a dead observer
            // throws IllegalStateException.
            if (observer.isAlive()) {
                observer.removeOnScrollChangedListener(this);
                observer.removeOnTouchModeChangeListener(this);
            }
        }

        @Override
        public void onScrollChanged() {
            long now = SystemClock.uptimeMillis();
            if (scrollStart < 0) {
                scrollStart = now;
            }
            lastScroll = now;
            // Each change moves the run's end 300 ms further on.
            mainHandler.removeCallbacks(scrollEnd);
            mainHandler.postDelayed(scrollEnd, SCROLL_END_MS);
        }

        @Override
        public void onTouchModeChanged(boolean isInTouchMode) {
            // every root view hears the same switch; it is queued once
            if (!touches || Boolean.valueOf(isInTouchMode).equals(lastTouchMode)) {
                return;
            }
            lastTouchMode = isInTouchMode;
            Map<String, Object> data = new HashMap<>(2);
            data.put("kind", "touchMode");
            data.put("touchMode", isInTouchMode);
            report(data);
        }
    }
}
