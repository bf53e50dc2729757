package com.lanviza.utils;

import android.graphics.Rect;

import java.util.List;

/**
 * The rectangles of the secure views in a screenshot, in its pixel coordinates.
 */
public class ViewRects {
    private final List<Rect> rects;

    /**
     * Keeps the caller's list itself, so later changes to that list show through getRects.
     */
    public ViewRects(List<Rect> rects) {
        this.rects = rects;
    }

    public List<Rect> getRects() {
        return rects;
    }
}
