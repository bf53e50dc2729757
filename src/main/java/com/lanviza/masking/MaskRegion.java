package com.lanviza.masking;

import android.graphics.Rect;
import android.view.View;

/**
 * The screen rectangle of a view that was marked with key.
 */
public class MaskRegion {
    public final String key;
    /**
     * The view is held for as long as the region is.
     */
    public final View view;
    public final Rect rect;

    public MaskRegion(String key, View view, Rect rect) {
        this.key = key;
        this.view = view;
        this.rect = rect;
    }
}
