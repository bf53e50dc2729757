package com.lanviza.masking;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Stands in for the app's SurfaceHolder. The app draws each frame into an offscreen bitmap, which
 * is then drawn onto the real surface and kept, so a capture can draw the last posted frame.
 */
public class MaskDrawer implements SurfaceHolder {
    private final SurfaceHolder holder;

    /** The offscreen frame the app draws into; kept between frames like a surface's content. */
    private Bitmap frame;
    /** The real surface canvas locked for the frame being drawn. */
    private Canvas surfaceCanvas;
    /** A copy of the last posted frame. */
    private Bitmap lastFrame;

    public MaskDrawer(SurfaceHolder holder) {
        this.holder = holder;
    }

    /**
     * Draws the last frame the app posted, if any.
     */
    public void draw(Canvas canvas) {
        Bitmap last;
        // The last frame is read under the lock and drawn outside it, so a capture does not hold
        // up the app posting its next frame.
        synchronized (this) {
            last = lastFrame;
        }
        if (last != null) {
            canvas.drawBitmap(last, 0, 0, null);
        }
    }

    @Override
    public Canvas lockCanvas() {
        // The app receives an offscreen canvas. The locked surface canvas is kept until the frame
        // is posted.
        return offscreen(holder.lockCanvas());
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        // Outside dirty, the offscreen frame keeps its earlier content, as the surface would.
        return offscreen(holder.lockCanvas(dirty));
    }

    @Override
    public Canvas lockHardwareCanvas() {
        return offscreen(holder.lockHardwareCanvas());
    }

    private synchronized Canvas offscreen(Canvas real) {
        if (real == null) {
            return null;
        }
        surfaceCanvas = real;
        // The bitmap is replaced only on a size change, so content carries over between frames. A
        // resize starts from a blank frame.
        if (frame == null || frame.getWidth() != real.getWidth() || frame.getHeight() != real.getHeight()) {
            frame = Bitmap.createBitmap(real.getWidth(), real.getHeight(), Bitmap.Config.ARGB_8888);
        }
        // A fresh Canvas each lock, so no clip or matrix is left over from the previous frame.
        return new Canvas(frame);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        Canvas real;
        synchronized (this) {
            real = surfaceCanvas;
            surfaceCanvas = null;
            if (real != null) {
                real.drawBitmap(frame, 0, 0, null);
                // A copy, since the app draws into frame again at its next lock while a capture
                // may still be drawing the last one.
                lastFrame = frame.copy(frame.getConfig(), false);
            }
        }
        // The app passes back the offscreen canvas; the locked surface canvas is the one posted.
        // Without an open lock, the app's canvas passes through.
        holder.unlockCanvasAndPost(real != null ? real : canvas);
    }

    @Override
    public void addCallback(Callback callback) {
        holder.addCallback(callback);
    }

    @Override
    public void removeCallback(Callback callback) {
        holder.removeCallback(callback);
    }

    @Override
    public boolean isCreating() {
        return holder.isCreating();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setType(int type) {
        holder.setType(type);
    }

    @Override
    public void setFixedSize(int width, int height) {
        holder.setFixedSize(width, height);
    }

    @Override
    public void setSizeFromLayout() {
        holder.setSizeFromLayout();
    }

    @Override
    public void setFormat(int format) {
        holder.setFormat(format);
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
        holder.setKeepScreenOn(screenOn);
    }

    @Override
    public Rect getSurfaceFrame() {
        return holder.getSurfaceFrame();
    }

    @Override
    public Surface getSurface() {
        return holder.getSurface();
    }
}
