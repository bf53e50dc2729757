package com.lanviza.masking;

import android.graphics.Canvas;

/**
 * One step of drawing a capture onto a canvas; next, when given, is the step this one wraps and
 * decides when to run.
 */
public interface DrawCallback {
    /**
     * An implementation that never calls next drops every step it wraps.
     */
    void draw(Canvas canvas, DrawCallback next);
}
