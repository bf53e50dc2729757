package com.lanviza.masking;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.lanviza.core.ActivityProvider;
import com.lanviza.core.SessionContext;
import com.lanviza.settings.Settings;
import com.lanviza.utils.ViewFinder;
import com.lanviza.utils.ViewRects;

import java.util.ArrayList;
import java.util.Set;

/**
 * One masked capture of the process's visible windows, made on the main thread. The callback hears
 * the result exactly once, on the main thread: null when nothing could be captured, or when a
 * capture waiting for its WebViews has not finished in TIMEOUT_MS.
 */
public class ScreenshotRequest implements MaskProvider {
    /** Longest a capture may take before its callback gets null instead. */
    static final long TIMEOUT_MS = 2000;

    private final ViewFilter filter;
    private final boolean maskAllEditTexts;
    private final ActivityProvider activityProvider;
    private final CaptureCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by this. The timeout and onScreenshot may both try to answer.
     */
    private boolean answered = false;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            answer(null);
        }
    };

    private ScreenshotRequest(SessionContext sessionContext, ActivityProvider activityProvider, CaptureCallback callback) {
        Settings settings = sessionContext.getSettings();
        this.filter = sessionContext.getViewFilter();
        // Without settings, user input is not hidden.
        this.maskAllEditTexts = settings != null && settings.isHideUserInputEnabled();
        this.activityProvider = activityProvider;
        this.callback = callback;
    }

    /**
     * Captures at once when called on the main thread, else posts the capture to it.
     */
    public static void capture(SessionContext sessionContext, ActivityProvider activityProvider, CaptureCallback callback) {
        final ScreenshotRequest request = new ScreenshotRequest(sessionContext, activityProvider, callback);
        // Scheduled before the draw, so even a draw that never reports ends in a null answer after
        // TIMEOUT_MS.
        request.mainHandler.postDelayed(request.timeout, TIMEOUT_MS);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the callback may already have run by the time capture returns.
            request.draw();
        } else {
            request.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    request.draw();
                }
            });
        }
    }

    private void draw() {
        ViewScreenshotter screenshotter = new ViewScreenshotter(filter, this);
        screenshotter.setMaskAllEditTexts(maskAllEditTexts);
        // Always on, since ScreenshotResult carries the rectangles with the bitmap.
        screenshotter.setCaptureRects(true);
        screenshotter.onViews(rootViews());
    }

    /**
     * The windows' root views; when none can be found, the current activity's decor view.
     */
    private View[] rootViews() {
        View[] views = ViewFinder.findRootViews();
        // Only when no window root is found and an activity provider was given.
        if (views.length == 0 && activityProvider != null) {
            Activity activity = activityProvider.getCurrentActivity();
            View decor = activity != null && activity.getWindow() != null ? activity.getWindow().peekDecorView() : null;
            if (decor != null) {
                return new View[]{decor};
            }
        }
        return views;
    }

    @Override
    public SurfaceHolder createMask(SurfaceHolder holder) {
        return new MaskDrawer(holder);
    }

    @Override
    public void onScreenshot(Bitmap bitmap, ViewRects rects, Set<String> hiddenTags, ArrayList<MaskRegion> masks) {
        // A missing bitmap gives a null result, even when rectangles came with it.
        answer(bitmap == null ? null : new ScreenshotResult(bitmap, rects));
    }

    private void answer(ScreenshotResult result) {
        synchronized (this) {
            if (answered) {
                return;
            }
            // Claimed under the lock and answered outside it, so the callback never runs while the
            // lock is held. Only the first answer passes.
            answered = true;
        }
        // After the first answer, the pending timeout can no longer fire.
        mainHandler.removeCallbacks(timeout);
        callback.onCaptured(result);
    }
}
