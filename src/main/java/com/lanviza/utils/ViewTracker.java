/*
 * Sits in front of a window's existing Window.Callback. It records key and touch events into an
 * EventQueue and forwards callbacks to the callback it replaced, on the API levels that support
 * them. install does not wrap a window it has already wrapped, and hands back a TrackedView that
 * pauses or resumes recording. Gesture detection is set up later, posted to the view; taps that
 * TapGestureListener finds come back through handleTouch as labelled tap events. Raw touches and
 * keys become type-3 events and taps become type-26 events, with coordinates scaled by the
 * settings. A static count of touch-down actions and a weak map of wrapped windows are shared by
 * all trackers.
 */
package com.lanviza.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.lanviza.LogTags;
import com.lanviza.settings.Settings;
import com.lanviza.events.EventQueue;
import com.lanviza.model.Event;
import com.lanviza.masking.ViewFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewTracker implements Window.Callback {
    /**
     * TapGestureListener reads this flag too. While it is true, keys and touches go straight to
     * the delegate unrecorded and no taps are reported.
     */
    boolean paused = false;
    /**
     * The handle returned when nothing was wrapped. Its pause and resume do nothing, and it always
     * reports itself paused.
     */
    public static final TrackedView noOpHandle = new TrackedView() {
        @Override
        public void pause() {

        }

        @Override
        public void resume() {

        }

        @Override
        public boolean isPaused() {
            return true;
        }
    };
    private EventQueue sink;
    private Settings settings;
    /**
     * The window's previous callback, which the overrides forward to.
     */
    private Window.Callback delegate;
    private static final int TOUCH_EVENT = 0;
    private static final int KEY_EVENT = 1;
    /**
     * Tap kind codes written into type-26 events: 1 for short, 8 for long and 9 for double.
     */
    private static final int SHORT_TAP = 1;
    private static final int LONG_TAP = 8;
    private static final int DOUBLE_TAP = 9;

    /**
     * Weak keys let a window be garbage-collected without an explicit remove. The Boolean value is
     * only a placeholder.
     */
    private static final WeakHashMap<Window, Boolean> installedWindows = new WeakHashMap<>();
    // the touches (ACTION_DOWN, ACTION_POINTER_DOWN) all trackers queued, which TouchRecorder counts
    private static final AtomicInteger touchCount = new AtomicInteger();
    private GestureDetector gestureDetector;
    /**
     * Each tracker has its own listener, built with this tracker so that its taps come back
     * through handleTouch.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new TapGestureListener(this);
    private ViewFilter viewFilter;

    private void pause() {
        paused = true;
    }

    private void resume() {
        paused = false;
    }

    private boolean isPaused() {
        return paused;
    }

    /**
     * Wraps a raw touch or key map as an event of type 3 and queues it.
     */
    private void sendEvent(Map<String, Integer> data) {
        Event event = new Event(3, data);
        sink.addEvent(event);
    }

    /**
     * Returns noOpHandle when the view has no window. A window already wrapped is not wrapped
     * again; its tracker's handle is returned, so the caller can still pause it.
     */
    public static TrackedView install(View initialView, EventQueue destination, Settings settings, ViewFilter viewFilter) {
        // ViewFinder supplies the window that hosts the view.
        Window window = ViewFinder.windowOf(initialView);
        if (window == null)
            return noOpHandle;

        // If the window is already recorded but its callback has since been replaced by something
        // other than a tracker, noOpHandle is returned and nothing is wrapped again.
        if (installedWindows.containsKey(window))
            return window.getCallback() instanceof ViewTracker ? handleOf((ViewTracker) window.getCallback()) : noOpHandle;

        // The window's current callback becomes the delegate, so wrapping keeps the previous chain
        // intact.
        final ViewTracker tracker = new ViewTracker(destination, settings, window.getCallback(), viewFilter);
        // Recorded before setCallback, so any later install on the same window returns this
        // tracker's handle.
        installedWindows.put(window, true);
        window.setCallback(tracker);
        // Gesture setup is posted to the view's queue. Until it runs, gestureDetector is null and
        // dispatch records raw touches only. Running on the view's thread also gives the
        // GestureDetector a Looper.
        initialView.post(new Runnable() {
            @Override
            public void run() {
                tracker.initGestures(window.getContext().getApplicationContext());
            }
        });

        return handleOf(tracker);
    }

    /**
     * Each call builds a new handle, but all handles for one tracker act on the same paused flag.
     */
    private static TrackedView handleOf(final ViewTracker tracker) {
        return new TrackedView() {
            @Override
            public void pause() {
                tracker.pause();
            }

            @Override
            public void resume() {
                tracker.resume();
            }

            @Override
            public boolean isPaused() {
                return tracker.isPaused();
            }
        };
    }

    /**
     * Counts ACTION_DOWN and ACTION_POINTER_DOWN touches from every tracker since the class was
     * loaded. Nothing here resets it.
     */
    public static int touchCount() {
        return touchCount.get();
    }

    public ViewTracker(EventQueue sink, Settings settings, Window.Callback delegate, ViewFilter viewFilter) {
        this.sink = sink;
        this.settings = settings;
        this.delegate = delegate;
        this.viewFilter = viewFilter;
    }

    private void reportTapOnView(MotionEvent event, View view, TapType tapType) {
        reportTap(IdCounter.labelOf(view), tapType);
    }

    /**
     * Builds a type-26 event holding the tap kind code and the view label. A null tapType would
     * throw in the switch, but reportTapOnView is reached only when tapType is not null.
     */
    private void reportTap(String label, TapType tapType) {
        Map<String, Object> props = new HashMap<String, Object>(2);
        switch (tapType) {
            case LONG:
                props.put("kind", LONG_TAP);
                break;
            case DOUBLE:
                props.put("kind", DOUBLE_TAP);
                break;
            case SHORT:
            // default shares the short code, so a TapType constant without its own case is
            // reported as short.
            default:
                props.put("kind", SHORT_TAP);
                break;
        }
        props.put("label", label);
        Event event = new Event(26, props);
        sink.addEvent(event);
    }

    enum TapType {
        SHORT, LONG, DOUBLE;

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown or wrongly cased name such
         * as "short", and NullPointerException for null.
         */
        public static TapType fromName(String name) {
            return Enum.valueOf(TapType.class, name);
        }
    }

    /**
     * Hit-tests the raw screen point against each root view from last to first, so with roots [A,
     * B], B is tried before A. It returns the first view IdCounter finds, or null when no root
     * contains the point.
     */
    private View findViewAt(MotionEvent event) {
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        View[] allViews = ViewFinder.findRootViews();
        for (int i = 0; i < allViews.length; i++) {
            View anyView = allViews[allViews.length - 1 - i];
            View hitView = IdCounter.viewAt(anyView, rawX, rawY);
            if (hitView != null)
                return hitView;
        }
        return null;
    }

    /**
     * Called with a null tapType for each raw touch, and with a tap type from TapGestureListener.
     * Views under hidden ancestors are skipped entirely. Any throwable is logged rather than
     * passed on, so a recording error does not disturb dispatch.
     */
    void handleTouch(MotionEvent event, TapType tapType) {
        try {
            View view = findViewAt(event);
            if (view == null) {
                return;
            }
            if (viewFilter.isInHiddenAncestry(view))
                return;

            float globalX = event.getRawX();
            float globalY = event.getRawY();

            // Coordinates are scaled before the cast truncates them. With scale 0.5, a raw point
            // (301, 199) is sent as (150, 99).
            int x = (int) (globalX * settings.scale());
            int y = (int) (globalY * settings.scale());

            Map<String, Integer> data = new HashMap<String, Integer>(4);
            data.put("t", TOUCH_EVENT);
            // getAction keeps the pointer index bits, while the count below uses getActionMasked.
            data.put("act", event.getAction()); // touch kind
            data.put("x", x);
            data.put("y", y);
            sendEvent(data);
            int action = event.getActionMasked();
            // Only raw touches, with a null tapType, are counted, so a tap report for the same
            // gesture is not counted a second time.
            if (tapType == null && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN))
                touchCount.incrementAndGet();

            if (tapType != null) {
                // Tap reports also depend on the user-interactions setting, whereas the raw touch
                // above was sent regardless of it.
                if (settings.userInteractionsEnabled()) {
                    reportTapOnView(event, view, tapType);
                }
            }
        } catch (Throwable x) {
            Log.d(LogTags.Constants, "TouchHelper Exception: ", x);
        }
    }

    /**
     * Called from the runnable posted in install. Long press is turned off in the detector because
     * TapGestureListener times long presses itself.
     */
    public void initGestures(Context context) {
        gestureDetector = new GestureDetector(context.getApplicationContext(), gestureListener);
        gestureDetector.setOnDoubleTapListener(gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (paused) {
            return this.delegate.dispatchKeyEvent(event);
        }
        try {
            Map<String, Integer> data = new HashMap<String, Integer>(4);
            data.put("t", KEY_EVENT);
            data.put("act", event.getAction());
            data.put("kc", event.getKeyCode());
            sendEvent(data);
        } catch (Exception e) {
        }

        return this.delegate.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return this.delegate.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The gesture detector is fed even while paused. In that case TapGestureListener cancels
        // its long press and reports nothing.
        try {
            // like keys, touches are not recorded while paused
            if (!paused) {
                handleTouch(event, null);
            }
            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(event);
            }
        } catch (Throwable x) {
            Log.e(LogTags.Constants, "Exception during TouchHelper dispatch", x);
        }

        // The delegate's result is returned, so the tracker never consumes a touch itself.
        return this.delegate.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return this.delegate.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // GestureDetector has onGenericMotionEvent only from API 23, hence the guard.
        if (gestureDetector != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gestureDetector.onGenericMotionEvent(event);
        }
        return this.delegate.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return this.delegate.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return this.delegate.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return this.delegate.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return this.delegate.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return this.delegate.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return this.delegate.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        this.delegate.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        this.delegate.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        this.delegate.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        this.delegate.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        this.delegate.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        this.delegate.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return this.delegate.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        // SearchEvent and this overload exist only from API 23. Older levels get false without
        // consulting the delegate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return this.delegate.onSearchRequested(searchEvent);
        } else {
            return false;
        }
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        // The typed action-mode overload also exists only from API 23. Older levels get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return this.delegate.onWindowStartingActionMode(callback, type);
        } else {
            return null;
        }
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        // Below API 11, no action mode is started and null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return this.delegate.onWindowStartingActionMode(callback);
        } else {
            return null;
        }
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
        // Keyboard shortcut groups exist from API 24. Below that, nothing is forwarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.delegate.onProvideKeyboardShortcuts(data, menu, deviceId);
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        // Pointer capture exists from API 26. On older levels the change is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.delegate.onPointerCaptureChanged(hasCapture);
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.delegate.onActionModeStarted(mode);
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.delegate.onActionModeFinished(mode);
        }
    }

    /**
     * Lets a posted runnable be made inert without removing it from its Handler. LongPressRunnable
     * implements it.
     */
    interface CancelableRunnable extends Runnable {
        void cancel();
    }

    /**
     * The handle install returns for pausing, resuming and querying one tracker's recording.
     */
    public interface TrackedView {
        void pause();

        void resume();

        boolean isPaused();
    }
}
