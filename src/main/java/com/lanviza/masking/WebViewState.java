/*
 * Snapshots a WebView's scroll, scale and drawing state so that later snapshots can be compared
 * with it, and keeps an active flag that goes false once a comparison finds a change. Building a
 * snapshot has side effects: it calls computeScroll and switches the WebView to a hardware layer,
 * keeping the previous layer type so that restore() can put it back.
 */
package com.lanviza.masking;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

public class WebViewState {
    private final float scale;
    private final int scrollX;
    private final int scrollY;

    private final int[] drawableState;

    private final Bitmap drawingCache;
    private final int persistentDrawingCache;
    private final long drawingTime;
    private final long uniqueDrawingId;
    private final int contentHeight;

    private final int layerType;
    private final Runnable restoreLayer;

    private boolean active = true;

    public WebViewState(final WebView webView) {
        // Lets a running scroll update its position before scrollX and scrollY are read.
        webView.computeScroll();
        scale = webView.getScale();
        scrollX = webView.getScrollX();
        scrollY = webView.getScrollY();
        drawableState = webView.getDrawableState();
        // The drawing cache can be null, and equals handles that case.
        drawingCache = webView.getDrawingCache();
        persistentDrawingCache = webView.getPersistentDrawingCache();
        drawingTime = webView.getDrawingTime();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uniqueDrawingId = webView.getUniqueDrawingId();
        } else {
            // Below API 29 the id is 0 for every snapshot, so there it never tells snapshots
            // apart.
            uniqueDrawingId = 0;
        }
        contentHeight = webView.getContentHeight();
        layerType = webView.getLayerType();
        // layerType is read before this switch, so it holds the type from before; a later snapshot
        // of the same WebView records the hardware type instead.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        restoreLayer = new Runnable() {
            @Override
            public void run() {
                webView.setLayerType(layerType, null);
            }
        };
    }

    public void restore() {
        restoreLayer.run();
    }

    /**
     * Compares every captured value except the layer type and the active flag.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof WebViewState) {
            WebViewState other = (WebViewState) o;
            boolean sameScale  = scale == other.scale;
            boolean sameScroll  = scrollX == other.scrollX && scrollY == other.scrollY;
            // Drawable states match only when they have equal length and equal entries in the same
            // order.
            boolean sameDrawable = drawableState.length == other.drawableState.length;
            if (sameDrawable) {
                for (int i=0; i<drawableState.length; i++) {
                    sameDrawable = sameDrawable && drawableState[i] == other.drawableState[i];
                }
            }
            // Caches match when both are missing, or when both exist with the same generation id
            // and the same pixels according to Bitmap.sameAs.
            boolean sameCache = (drawingCache == null && other.drawingCache == null) ||
                    drawingCache != null && other.drawingCache != null &&
                            drawingCache.getGenerationId() == other.drawingCache.getGenerationId() &&
                            drawingCache.sameAs(other.drawingCache);
            boolean samePersistentCache = persistentDrawingCache == other.persistentDrawingCache;
            boolean sameDrawingTime = drawingTime == other.drawingTime;
            boolean sameUniqueDrawingId = uniqueDrawingId == other.uniqueDrawingId;
            boolean sameContentHeight = contentHeight == other.contentHeight;
            return sameScale && sameScroll && sameDrawable && sameCache && samePersistentCache &&
                    sameDrawingTime && sameUniqueDrawingId && sameContentHeight;
        }
        return false;
    }

    /**
     * Weaker check used for forced records, so drawing changes on their own do not count here.
     */
    public boolean sameScrollAndScale(WebViewState other) {
        return scale == other.scale && scrollX == other.scrollX && scrollY == other.scrollY;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * No method sets active back to true; only a new snapshot starts out active again.
     */
    public void deactivate() {
        this.active = false;
    }
}
