package com.lanviza.hooks.screenshots;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.core.ActivityProvider;
import com.lanviza.core.SessionContext;
import com.lanviza.events.EventQueue;
import com.lanviza.library.http.HttpClient;
import com.lanviza.library.http.RequestParams;
import com.lanviza.masking.CaptureCallback;
import com.lanviza.masking.ScreenshotRequest;
import com.lanviza.masking.ScreenshotResult;
import com.lanviza.network.transport.Transport;
import com.lanviza.settings.Settings;
import com.lanviza.utils.Encryptor;

import java.io.ByteArrayOutputStream;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Takes a masked screenshot of the app's windows on each tick and sends it, as a PNG in Base64,
 * to the session's endpoint. Ticks come from the session's timer; the drawing is posted to the
 * main thread, and a tick is skipped while the previous capture is still pending.
 */
public class ScreenshotTask extends TimerTask {
    /** Main-thread time a capture may take; a slower one is reported to the listener. */
    static final long SLOW_CAPTURE_MS = 1000;
    /** Longest a thread other than main waits for the crash screenshot. */
    static final long CRASH_WAIT_MS = 2000;

    /**
     * Hears how capturing and sending go. Called on the main thread.
     */
    public interface Listener {
        void onNetworkUnavailable();

        /**
         * A capture took more than SLOW_CAPTURE_MS of main-thread time.
         */
        void onSlowScreenshot(long millis);

        void onScreenshotsSent(int count);
    }

    private final Settings settings;
    private final SessionContext sessionContext;
    private final ActivityProvider activityProvider;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when a tick starts a capture and freed when its result is finished, or when the capture
     * is dropped because the task is paused or stopped. At most one capture is pending at a time.
     */
    private final AtomicBoolean pending = new AtomicBoolean(false);

    private volatile boolean paused = false;
    private volatile boolean stopped = false;
    private volatile Encryptor encryptor;
    private volatile Runnable callback;

    /**
     * @param eventQueue the session's queue; the task queues nothing itself, its listener does
     */
    public ScreenshotTask(EventQueue eventQueue, Settings settings, SessionContext sessionContext,
                          ActivityProvider activityProvider, Listener listener) {
        this.settings = settings;
        this.sessionContext = sessionContext;
        this.activityProvider = activityProvider;
        this.listener = listener;
    }

    /**
     * Starts a capture: at once on the main thread, else posted to it. Never waits for the main
     * thread.
     */
    @Override
    public void run() {
        // compareAndSet comes last, so a paused or stopped task never takes the flag.
        if (paused || stopped || !pending.compareAndSet(false, true)) {
            return;
        }
        // A tick already on the main thread captures at once instead of posting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            capture();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    capture();
                }
            });
        }
    }

    private void capture() {
        // Paused or stopped between the tick and this run: the flag must be freed, or no capture
        // would start again.
        if (paused || stopped) {
            pending.set(false);
            return;
        }
        Capture capture = new Capture();
        long start = System.nanoTime();
        ScreenshotRequest.capture(sessionContext, activityProvider, capture);
        // For example, 1500000000 ns gives 1500 ms, which is over SLOW_CAPTURE_MS.
        long millis = (System.nanoTime() - start) / 1000000L;
        // heard before the capture frees the pending flag, so a listener that cancels the task
        // stops the next tick from starting one more capture
        if (millis > SLOW_CAPTURE_MS) {
            listener.onSlowScreenshot(millis);
        }
        capture.drawn();
    }

    /**
     * Receives one capture's result. A result that comes while the capture is still drawing is
     * held until the drawing time has been measured, so encoding and sending do not count.
     */
    private class Capture implements CaptureCallback {
        /**
         * onCaptured may come during ScreenshotRequest.capture or after it; drawing tells which.
         */
        private boolean drawing = true;
        private boolean delivered = false;
        private ScreenshotResult result;

        @Override
        public void onCaptured(ScreenshotResult result) {
            if (drawing) {
                this.result = result;
                delivered = true;
            } else {
                finish(result);
            }
        }

        void drawn() {
            drawing = false;
            if (delivered) {
                finish(result);
            }
        }
    }

    private void finish(ScreenshotResult result) {
        // Freed before the checks, so a null result or a stopped task still lets the next tick
        // capture.
        pending.set(false);
        if (stopped || result == null || result.getBitmap() == null) {
            return;
        }
        send(scale(result.getBitmap()));
        Runnable runnable = callback;
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Scales the screenshot by the server's video quality, which touch coordinates share.
     */
    private Bitmap scale(Bitmap bitmap) {
        // Without settings, or with a factor of 1 or more, the bitmap is sent as it is; it is
        // never enlarged.
        float factor = settings != null ? settings.scale() : 1f;
        if (factor >= 1f) {
            return bitmap;
        }
        // Each side keeps at least 1 pixel. For example, 1080 x 1920 at 0.5 gives 540 x 960.
        int width = Math.max(1, Math.round(bitmap.getWidth() * factor));
        int height = Math.max(1, Math.round(bitmap.getHeight() * factor));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Sends the image with the session token and the seconds since the session start; with an
     * encryptor, the PNG is encrypted first and "encrypted" is set.
     */
    private void send(Bitmap bitmap) {
        Transport sender = sessionContext.getSession().getSender();
        // an encryptor set after this task was made still applies
        RequestParams params = imageParams(sessionContext, bitmap, encryptor != null ? encryptor : sessionContext.getEncryptor());
        // With no sender or no encoded image, nothing is sent and the listener hears nothing.
        if (sender == null || params == null) {
            return;
        }

        sender.sendScreenshot(params, new HttpClient() {
            @Override
            public void onSuccess(String responseData) {
                // Each request carries one image, so a success counts 1.
                listener.onScreenshotsSent(1);
            }

            @Override
            public void onFailure(Throwable error, String responseData) {
                // Any failure of the request is reported as the network being unavailable.
                listener.onNetworkUnavailable();
            }
        });
    }

    /**
     * The fields that send an image for the session: its token, the seconds since its start, and
     * the image as a PNG in Base64; with an encryptor, the PNG is encrypted first and
     * "encrypted" is set. Null when the image cannot be encoded.
     */
    public static RequestParams imageParams(SessionContext sessionContext, Bitmap bitmap, Encryptor encryptor) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless; the quality value of 100 has no effect on it.
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)) {
            Log.w(LogTags.Constants, "Could not encode a screenshot");
            return null;
        }
        byte[] bytes = png.toByteArray();

        RequestParams params = new RequestParams();
        params.put("sessionToken", sessionContext.getSession().getToken());
        // Seconds with a fraction: 2500 ms gives "2.5".
        params.put("timestamp", String.valueOf((System.currentTimeMillis() - sessionContext.getSessionStartTime()) / 1000.0));
        if (encryptor != null) {
            // The PNG bytes are encrypted before Base64, so the image field holds the encoded
            // encrypted bytes.
            bytes = encryptor.encrypt(bytes);
            params.put("encrypted", "1");
        }
        params.put("image", Base64.encodeToString(bytes, Base64.NO_WRAP));
        return params;
    }

    /**
     * Sends the app's own image like a capture, on the calling thread.
     */
    public void addBitmap(Bitmap bitmap) {
        // Neither the pending flag nor the pause applies here, so the image is sent even while
        // paused.
        if (stopped || bitmap == null) {
            return;
        }
        send(scale(bitmap));
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * No capture starts after this, and a capture in progress is not sent.
     */
    public void stop() {
        stopped = true;
        // cancel ends further ticks. The stopped flag also covers a capture already posted to the
        // main thread.
        cancel();
    }

    public void setEncryptor(Encryptor encryptor) {
        this.encryptor = encryptor;
    }

    /**
     * The runnable runs on the main thread after every capture that produced an image.
     */
    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    /**
     * Captures once at a crash and calls callback.onScreenshot exactly once, on the calling
     * thread. On the main thread, which is then the crashing thread, the capture is made at once
     * and a capture that would have to wait (for WebViews) gives null. Elsewhere the capture is
     * posted to the main thread and waited for up to CRASH_WAIT_MS.
     */
    public static void captureForCrash(SessionContext sessionContext, ActivityProvider activityProvider,
                                       ScreenshotCallback callback) {
        final CountDownLatch done = new CountDownLatch(1);
        // An atomic holder, so a result set on the main thread is seen by the thread that waits.
        final AtomicReference<ScreenshotResult> captured = new AtomicReference<ScreenshotResult>();
        try {
            ScreenshotRequest.capture(sessionContext, activityProvider, new CaptureCallback() {
                @Override
                public void onCaptured(ScreenshotResult result) {
                    captured.set(result);
                    done.countDown();
                }
            });
            // Waiting on the main thread would block the thread that draws. There, only a result
            // given during the capture counts.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                done.await(CRASH_WAIT_MS, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored. Unless the result already came, the callback gets
            // null.
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            // A failing capture must not skip the callback, which still runs below.
            Log.e(LogTags.Constants, "Could not capture a screenshot at the crash", t);
        }
        // A result that comes after the wait timed out is ignored: the callback gets null and is
        // still called exactly once.
        callback.onScreenshot(done.getCount() == 0 ? captured.get() : null);
    }
}
