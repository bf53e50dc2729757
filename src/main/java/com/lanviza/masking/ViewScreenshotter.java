/*
 * Turns a set of root views into a masked screenshot and reports it through a MaskProvider.
 * onViews keeps the shown views ordered by elevation, sizes the bitmap to the largest width and
 * largest height among them, and passes them to captureAndDeliver. That method allocates the
 * bitmap and builds a CanvasHolder target that finishes at most once. With no hidden web selectors
 * it draws and delivers at once; otherwise a WebViewCapturer drives the asynchronous WebView path,
 * which ends in deliver or discard. Each early exit and each caught failure reports onScreenshot
 * with four nulls.
 */
package com.lanviza.masking;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.lanviza.LogTags;
import com.lanviza.utils.IdCounter;
import com.lanviza.utils.ResponseKeys;
import com.lanviza.utils.ViewRects;

public class ViewScreenshotter implements ViewsCallback {
    private final ViewFilter filter;
    private final MaskProvider resultCallback;

    /**
     * Shared by all captures made by this instance; the setters below write straight into it.
     */
    private MaskConfig options = new MaskConfig();

    public ViewScreenshotter(ViewFilter filter, MaskProvider resultCallback) {
        this.filter = filter;
        this.resultCallback = resultCallback;
    }

    private void captureAndDeliver(final int maxWidth, final int maxHeight,
                                   final ViewFilter viewFilter, final List<View> views,
                                   final MaskProvider resultListener) {
        try {
            // An empty list means no view was shown, so there is nothing to draw.
            if (views.size() < 1) {
                resultListener.onScreenshot(null, null, null, null);
                return;
            }

            // When the filter has secure view ids, API levels below 11 produce no screenshot at
            // all.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && !viewFilter.hasNoSecureViewIds()) {
                Log.v(LogTags.Constants, "API<11 and secure-view-id is set, won't be able to protected views. Disabling screenshots");
                resultListener.onScreenshot(null, null, null, null);
                return;
            }

            // Guards createBitmap, which rejects a zero or negative size; for example, shown views
            // that are all laid out at 0x0 give 0 here.
            if (maxWidth <= 0 || maxHeight <= 0) {
                resultListener.onScreenshot(null, null, null, null);
                return;
            }

            final Bitmap bitmap;

            try {
                // ARGB_8888 takes four bytes per pixel, so 1080x2400 needs about 10 MB; a failed
                // allocation is reported as an empty result.
                bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError error) {
                Log.e(LogTags.Constants, ResponseKeys.BITMAP_ALLOCATION_FAILED);
                resultListener.onScreenshot(null, null, null, null);
                return;
            }

            final Set<String> selectors = viewFilter.getHiddenWebSelectors();
            final ArrayList<MaskRegion> rectList = new ArrayList<MaskRegion>();
            // Taken at this point, so setter calls made later do not affect this capture.
            final MaskConfig config = options.snapshot();

            final CanvasHolder target = new CanvasHolder() {
                // Exactly one of deliver and discard takes effect, so the result is
                // delivered only once even though several async paths call them.
                private boolean finished = false;
                private Bitmap current = bitmap;
                @Override
                public synchronized Canvas getCanvas() {
                    // Each call copies the current bitmap into a new mutable one, recycles the old
                    // one and returns a canvas over the copy, so a Canvas obtained earlier must
                    // not be drawn into afterwards.
                    Bitmap next = current.copy(bitmap.getConfig(), true);
                    current.recycle();
                    current = next;
                    return new Canvas(next);
                }

                @Override
                public synchronized void deliver() {
                    if (finished) {
                        return;
                    }
                    finished = true;
                    HashSet<String> tags = new HashSet<String>();
                    // Rects are gathered at delivery time, after all asynchronous drawing; the
                    // tags set passed in here is what gets reported when hidden elements are
                    // captured.
                    ViewRects rects = IdCounter.collectViewRects(views, viewFilter, maxWidth, maxHeight, tags);
                    // The bitmap handed over is current, the latest copy made by getCanvas, not
                    // necessarily the one allocated above.
                    resultListener.onScreenshot(
                            current,
                            config.captureRects ? rects : null,
                            config.captureHiddenElements ? tags : null,
                            rectList
                    );
                }

                @Override
                public synchronized void discard() {
                    if (finished) {
                        return;
                    }
                    finished = true;
                    resultListener.onScreenshot(null, null, null, null);
                }
            };

            final Canvas canvas = new Canvas(bitmap);

            // The masker draws onto a canvas over the originally allocated bitmap; the WebView
            // path later takes a fresh copy through target.getCanvas.
            ScreenMasker masker = new ScreenMasker(canvas, views, rectList, viewFilter, config, resultListener);

            // Any hidden web selector sends the capture down the WebView path, where deliver or
            // discard runs later from callbacks rather than before this method returns.
            if (selectors.size() > 0) {
                WebViewCapturer capturer = new WebViewCapturer(selectors, views, masker, target);
                capturer.capture();
            } else {
                masker.draw(null);
                Log.v(LogTags.Constants, "Took a screenshot with " + selectors.size() + " hidden web elements");
                target.deliver();
            }
        } catch (Throwable t) {
            // Any Throwable, including an out-of-memory error outside the allocation above, ends
            // in an empty result instead of propagating to the caller.
            Log.e(LogTags.Constants, ResponseKeys.SCREENSHOT_FAILED, t);
            resultListener.onScreenshot(null, null, null, null);
        }
    }

    /**
     * Takes the largest height independently of width, so views of 1080x2400 and 1200x800 give a
     * 1200x2400 bitmap; an empty list gives 0.
     */
    private static int maxHeight(List<View> views) {
        int maxHeight = 0;
        for (View view : views) {
            if (maxHeight < view.getHeight()) {
                maxHeight = view.getHeight();
            }
        }

        return maxHeight;
    }

    /**
     * The same scan for width; the result is paired with maxHeight rather than taken from a single
     * view.
     */
    private static int maxWidth(List<View> views) {
        int maxWidth = 0;
        for (View view : views) {
            if (maxWidth < view.getWidth()) {
                maxWidth = view.getWidth();
            }
        }

        return maxWidth;
    }

    private static List<View> visibleViews(View[] views) {
        if (views == null) {
            return new ArrayList<View>();
        }

        // Sorting a copy leaves the caller's array order untouched.
        View[] orderedViews = Arrays.copyOf(views, views.length);

        // On API 21 and later, views are sorted by ascending Z so that higher views come later.
        // Arrays.sort on objects is stable, so views with equal Z keep the input order; below API
        // 21 the input order is kept as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  {
            Arrays.sort(orderedViews, new Comparator<View>() {
                @Override
                public int compare(View o1, View o2) {
                    return Float.compare(o1.getZ(), o2.getZ());
                }
            });
        }

        List<View> result = new ArrayList<View>();
        for (View view : orderedViews) {
            // isShown also requires every ancestor to be visible, so hidden subtrees are dropped
            // before sizing.
            if (view.isShown()) {
                result.add(view);
            }
        }

        return result;
    }

    @Override
    public void onViews(View[] views) {
        // Sizes come from the filtered list, so a large hidden view does not enlarge the bitmap.
        List<View> viewList = visibleViews(views);
        captureAndDeliver(maxWidth(viewList),
                maxHeight(viewList),
                filter, viewList, resultCallback);
    }

    /**
     * Each setter takes effect only for captures started after it is called.
     */
    public void setIncludeSecureViews(boolean shouldInclude) {
        this.options.includeSecureViews = shouldInclude;
    }

    public void setIncludeOverlays(boolean shouldInclude) {
        this.options.includeOverlays = shouldInclude;
    }

    public void setIncludeWebViews(boolean shouldInclude) {
        this.options.includeWebViews = shouldInclude;
    }

    public void setIncludeInvisible(boolean shouldInclude) {
        this.options.includeInvisible = shouldInclude;
    }

    public void setCaptureHiddenElements(boolean shouldCapture) {
        this.options.captureHiddenElements = shouldCapture;
    }

    public void setCaptureRects(boolean shouldCapture) {
        this.options.captureRects = shouldCapture;
    }

    public void setMaskAllEditTexts(boolean shouldMask) {
        this.options.maskAllEditTexts = shouldMask;
    }
}
