package com.lanviza.masking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.SurfaceView;

import com.lanviza.utils.ResponseKeys;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in front of a GL surface during a capture, since a view hierarchy draw leaves a surface's
 * content out. It draws the source surface's current frame when PixelCopy can read it, else a
 * solid placeholder.
 */
public class GlSurfaceMask extends GLSurfaceView {
    /** Longest the main thread waits for a frame copy. */
    private static final long COPY_TIMEOUT_MS = 100;
    private static final int PLACEHOLDER_COLOR = Color.BLACK;

    /** PixelCopy reports on this thread, as the main thread waits for the report. */
    private static HandlerThread copyThread;

    private SurfaceView source;

    public GlSurfaceMask(Context context) {
        super(context);
        // a SurfaceView does not draw by default
        setWillNotDraw(false);
    }

    /**
     * Only a GLSurfaceView is taken here, while setSourceView accepts any SurfaceView.
     */
    public GlSurfaceMask(Context context, GLSurfaceView source) {
        this(context);
        this.source = source;
    }

    /**
     * The surface whose frame to draw; null draws the placeholder.
     */
    public void setSourceView(SurfaceView source) {
        this.source = source;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Runs on the main thread and may block it for up to COPY_TIMEOUT_MS on every draw.
        Bitmap frame = copyFrame();
        if (frame != null) {
            // A null source rectangle takes the whole frame, scaled to this view's size.
            canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
        } else {
            canvas.drawColor(PLACEHOLDER_COLOR);
        }
    }

    /**
     * The source's current frame, or null when there is no source or it cannot be read in time.
     */
    private Bitmap copyFrame() {
        if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) {
            return null;
        }
        try {
            // The bitmap is the source's size; onDraw then scales it to this view.
            final Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            final CountDownLatch done = new CountDownLatch(1);
            // Starts as a failure, so a copy that never reports counts as failed.
            final AtomicInteger result = new AtomicInteger(PixelCopy.ERROR_UNKNOWN);
            PixelCopy.request(source, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    result.set(copyResult);
                    done.countDown();
                }
            }, copyHandler());
            // A copy finishing after the wait writes into a bitmap that is no longer used.
            if (done.await(COPY_TIMEOUT_MS, TimeUnit.MILLISECONDS) && result.get() == PixelCopy.SUCCESS) {
                return bitmap;
            }
        } catch (Throwable t) {
            // e.g. no valid surface yet: the placeholder is drawn
        }
        return null;
    }

    private static synchronized Handler copyHandler() {
        // One thread is shared by every mask, and started again if it has died.
        if (copyThread == null || !copyThread.isAlive()) {
            copyThread = new HandlerThread(ResponseKeys.screenshotHandlerThreadName);
            copyThread.start();
        }
        return new Handler(copyThread.getLooper());
    }
}
