/*
 * Holds a screenshot bitmap and the view rectangles found for it, with no setters. The constructor
 * accepts nulls and the getters return them unchanged.
 */
package com.lanviza.masking;

import android.graphics.Bitmap;

import com.lanviza.utils.ViewRects;

public class ScreenshotResult {
    private Bitmap bitmap = null;
    private ViewRects rects = null;

    public ScreenshotResult(Bitmap bitmap, ViewRects rects) {
        this.bitmap = bitmap;
        this.rects = rects;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ViewRects getRects() {
        return rects;
    }
}
