package com.lanviza.masking;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.lanviza.utils.ViewRects;

import java.util.ArrayList;
import java.util.Set;

/**
 * The side that asked for a capture: it supplies surface masks and receives the finished bitmap.
 */
public interface MaskProvider {
    /**
     * A holder to put in place of the app's surface holder, so the frames drawn through it can be
     * drawn again in a capture.
     */
    SurfaceHolder createMask(SurfaceHolder holder);

    /**
     * Called once per capture. Every argument is null when no screenshot could be taken.
     *
     * @param rects      screen rectangles of the secure views, when asked for
     * @param hiddenTags the hidden web selectors, when asked for
     * @param masks      regions of the views tagged as masked
     */
    void onScreenshot(Bitmap bitmap, ViewRects rects, Set<String> hiddenTags, ArrayList<MaskRegion> masks);
}
