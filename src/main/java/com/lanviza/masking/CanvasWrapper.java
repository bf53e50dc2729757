package com.lanviza.masking;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A Canvas that forwards state, clipping and drawing calls to the wrapped canvas, so a subclass
 * can watch or filter what a view draws (WebViewDrawer keeps a WebView's first bitmap).
 */
public class CanvasWrapper extends Canvas {
    /**
     * Only the calls overridden below reach this canvas. Any other call goes to the empty Canvas
     * this class extends and draws nothing.
     */
    private final Canvas canvas;

    public CanvasWrapper(Canvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public boolean isHardwareAccelerated() {
        // Canvas's constructor asks before the wrapped canvas is set
        return canvas != null && canvas.isHardwareAccelerated();
    }

    /**
     * Sizes come from the wrapped canvas, so views measure and clip against the real target.
     */
    @Override
    public int getWidth() {
        return canvas.getWidth();
    }

    @Override
    public int getHeight() {
        return canvas.getHeight();
    }

    @Override
    public int getDensity() {
        return canvas.getDensity();
    }

    @Override
    public int save() {
        // Save counts are the wrapped canvas's, so a count a view keeps stays valid for
        // restoreToCount.
        return canvas.save();
    }

    @Override
    public void restore() {
        canvas.restore();
    }

    @Override
    public int getSaveCount() {
        return canvas.getSaveCount();
    }

    @Override
    public void restoreToCount(int saveCount) {
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void translate(float dx, float dy) {
        // Transforms go to the wrapped canvas, so the draws after them land where the view meant.
        canvas.translate(dx, dy);
    }

    @Override
    public void scale(float sx, float sy) {
        canvas.scale(sx, sy);
    }

    @Override
    public void rotate(float degrees) {
        canvas.rotate(degrees);
    }

    @Override
    public void concat(Matrix matrix) {
        canvas.concat(matrix);
    }

    /**
     * Clips go to the wrapped canvas too, keeping its clip in step with its matrix.
     */
    @Override
    public boolean clipRect(Rect rect) {
        return canvas.clipRect(rect);
    }

    @Override
    public boolean clipRect(RectF rect) {
        return canvas.clipRect(rect);
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom) {
        return canvas.clipRect(left, top, right, bottom);
    }

    @Override
    public boolean clipRect(int left, int top, int right, int bottom) {
        return canvas.clipRect(left, top, right, bottom);
    }

    @Override
    public boolean getClipBounds(Rect bounds) {
        return canvas.getClipBounds(bounds);
    }

    /**
     * Drawing calls forward unchanged. These are the calls a subclass overrides to watch or drop
     * what a view draws.
     */
    @Override
    public void drawColor(int color) {
        canvas.drawColor(color);
    }

    @Override
    public void drawColor(int color, PorterDuff.Mode mode) {
        canvas.drawColor(color, mode);
    }

    @Override
    public void drawPaint(Paint paint) {
        canvas.drawPaint(paint);
    }

    @Override
    public void drawRect(Rect rect, Paint paint) {
        canvas.drawRect(rect, paint);
    }

    @Override
    public void drawRect(RectF rect, Paint paint) {
        canvas.drawRect(rect, paint);
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * Every drawBitmap overload forwards separately, so a subclass that watches bitmaps must
     * override each one it expects.
     */
    @Override
    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        canvas.drawBitmap(bitmap, left, top, paint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
        canvas.drawBitmap(bitmap, src, dst, paint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
        canvas.drawBitmap(bitmap, src, dst, paint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    @Override
    public void drawPicture(Picture picture) {
        canvas.drawPicture(picture);
    }
}
