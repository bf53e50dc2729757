package com.lanviza.masking;

/**
 * The switches of one capture: what ViewScreenshotter reports and how ScreenMasker treats the
 * hierarchy. All are off by default.
 */
public class MaskConfig {
    /** Report the hidden web selectors with the bitmap. */
    public boolean captureHiddenElements;
    /** Report the rectangles of the secure views with the bitmap. */
    public boolean captureRects;
    public boolean includeInvisible;
    public boolean includeOverlays;
    public boolean includeSecureViews;
    public boolean includeWebViews;
    /** Invalidate every view group's background before drawing. */
    public boolean invalidateBackgrounds;
    /** Invalidate NativeScript widgets before drawing. */
    public boolean invalidateNativeScriptViews;
    /** Hide the text of every EditText, not only of password fields. */
    public boolean maskAllEditTexts;
    /** Force AppBarLayouts to redraw before drawing. */
    public boolean refreshAppBarLayouts;

    /**
     * A copy, so later changes to this config leave a capture in progress alone.
     */
    public MaskConfig snapshot() {
        // Every field must be copied here. A field left out reads as off in every capture.
        MaskConfig copy = new MaskConfig();
        copy.captureHiddenElements = captureHiddenElements;
        copy.captureRects = captureRects;
        copy.includeInvisible = includeInvisible;
        copy.includeOverlays = includeOverlays;
        copy.includeSecureViews = includeSecureViews;
        copy.includeWebViews = includeWebViews;
        copy.invalidateBackgrounds = invalidateBackgrounds;
        copy.invalidateNativeScriptViews = invalidateNativeScriptViews;
        copy.maskAllEditTexts = maskAllEditTexts;
        copy.refreshAppBarLayouts = refreshAppBarLayouts;
        return copy;
    }
}
