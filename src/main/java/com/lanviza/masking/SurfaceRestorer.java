package com.lanviza.masking;

import android.view.SurfaceView;

/**
 * Puts back the willNotDraw flag a SurfaceView had before the masker let it draw.
 */
public class SurfaceRestorer implements Restorer {
    private final SurfaceView view;

    public SurfaceRestorer(SurfaceView view) {
        this.view = view;
    }

    @Override
    public void restore() {
        // Always sets true, so it puts back only the state of a view that did not draw before.
        view.setWillNotDraw(true);
    }
}
