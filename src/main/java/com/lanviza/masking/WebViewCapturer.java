/*
 * Drives the WebView part of a masked screenshot as a chain of asynchronous callbacks that share
 * pendingCount. capture() resets state and installs a page-level MutationObserver in each WebView.
 * After the last install answer, VisualStateRequester waits for each WebView's visual state, and
 * the last VisualStateListener has the masker call the drawer. The drawer runs one rect script per
 * WebView and selector and collects black mask rectangles; the last answer hands them to
 * MutationCheckCallback. states keeps the first snapshot of each WebView as the shared record of
 * whether anything moved.
 */
package com.lanviza.masking;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

import com.lanviza.LogTags;
import com.lanviza.utils.IdCounter;

/**
 * Finds WebViews under the given containers, runs selector scripts in each and produces either a
 * masked screenshot through target.deliver() or a dropped one through target.discard().
 */
public class WebViewCapturer {
    /**
     * Wait in milliseconds between drawing the masks and the final state check in
     * DelayedCheckRunnable.
     */
    static final long DELAY_MS = 64;

    /**
     * Built once from the selectors and handed to the masker by VisualStateListener.
     */
    private final DrawCallback drawer;
    private final ScreenMasker masker;
    final CanvasHolder target;
    /**
     * Set by MutationCheckCallback from target.getCanvas just before the masks are drawn.
     */
    Canvas canvas = null;

    final List<View> views;
    /**
     * Counts outstanding asynchronous answers. Install scripts, visual-state requests and rect
     * scripts each add one before they start and remove one when they answer, and reaching zero
     * starts the next stage.
     */
    final AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * Holds one entry per WebView seen in this capture; the first snapshot stays in place and
     * later snapshots are only compared against it.
     */
    final Map<WebView, WebViewState> states = new HashMap<WebView, WebViewState>();
    /** Set once the drawer has run for the current capture; capture() clears it for the next. */
    boolean busy = false;

    public WebViewCapturer(Set<String> selectors, List<View> views, ScreenMasker masker, CanvasHolder target) {
        this.drawer = createDrawer(selectors);
        this.masker = masker;
        this.target = target;
        this.views = views;
    }

    final DrawCallback getDrawer() {
        return drawer;
    }

    private void evaluateScript(WebView webView, String script, ValueCallback<String> callback ) {
        // Counted even when the script cannot run, so the callback's decrement balances it on
        // every path.
        pendingCount.incrementAndGet();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, callback);
        } else {
            // Below API 19 the callback receives null right away instead of a script result.
            callback.onReceiveValue(null);
        }
    }

    private void installObserver(WebView webView, final ScreenMasker masker) {
        final ReadyCallback ready = createRequester(views, masker);
        // The script counts every attribute, child-list and subtree change under body on body
        // itself, and keeps the observer there so that the rect script can read the count and
        // disconnect it.
        String script = "(function() {" +
                "    const body = document.getElementsByTagName('body')[0];" +
                "    const config = { attributes: true, childList: true, subtree: true };" +
                "    const callback = function(mutations) {" +
                "        body._lanviza_mutation_counter++;" +
                "    };" +
                "    const observer = new MutationObserver(callback);" +
                "    observer.observe(body, config);" +
                "    body._lanviza_mutation_counter = 0;" +
                "    body._lanviza_mutation_observer = observer;" +
                "})();";
        evaluateScript(webView, script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // Only the answer that brings the count to zero moves on, so the next stage starts
                // from whichever install answer arrives last.
                if (pendingCount.decrementAndGet() == 0) {
                    ready.onReady();
                }
            }
        });
    }

    interface ReadyCallback {
        void onReady();
    }

    /**
     * Full comparison covering scroll, scale, drawable state, drawing cache, drawing time, drawing
     * id and content height.
     */
    void updateState(WebView view) {
        recordState(view, false);
    }

    /**
     * The first call for a WebView stores its snapshot. Later calls build a new snapshot and mark
     * the stored one inactive if it differs, comparing only scroll and scale when force is set.
     * Inactive lasts until capture() clears the map. Each call also builds a WebViewState, which
     * switches the WebView to a hardware layer.
     */
    void recordState(WebView view, boolean force) {
        if (!states.containsKey(view)) {
            states.put(view, new WebViewState(view));
        } else {
            WebViewState oldState = states.get(view);
            WebViewState newState = new WebViewState(view);
            if (!force) {
                if (!oldState.equals(newState)) {
                    oldState.deactivate();
                }
            } else {
                if (!oldState.sameScrollAndScale(newState)) {
                    oldState.deactivate();
                }
            }
        }
    }

    /**
     * Receives the mask drawer, or null when nothing matched, and the parsed result of the last
     * rect script.
     */
    interface ScreenshotCallback {
        void onCaptured(DrawCallback next, JSONArray result);
    }

    private ScreenshotCallback createCallback(final Set<String> selectors) {
        return new MutationCheckCallback(this, selectors);
    }

    private DrawCallback createDrawer(Set<String> selectors) {
        final ScreenshotCallback screenshotCallback = createCallback(selectors);
        return new DrawCallback() {
            // The script returns [[mutationCount], [[left, top, right, bottom], ...]] in CSS
            // pixels, and it removes the observer. With several selectors it runs more than once on
            // the same page, and the later runs read the count the first one left.
            private String buildRectScript(String selector) {
                // Escape the selector so it stays inside the quoted JavaScript string
                String quotedSelector = String.valueOf(selector).replace("\\", "\\\\").replace("'", "\\'");
                // For example, the selector input[name='pin'] is inserted as input[name=\'pin\'],
                // so the JavaScript string ends only at its own closing quote.
                String script = "(function() {" +
                        "    var elements = document.querySelectorAll('" + quotedSelector + "');" +
                        "    var output = [];" +
                        "    for (var i=0; i<elements.length; i++) {" +
                        "        var box = elements[i].getBoundingClientRect();" +
                        "        var size = [box.left, box.top, box.right, box.bottom];" +
                        "        output.push(size);" +
                        "    }" +
                        "    const body = document.getElementsByTagName('body')[0];" +
                        "    const count = body._lanviza_mutation_counter;" +
                        "    const observer = body._lanviza_mutation_observer;" +
                        "    if (observer) {" +
                        "        observer.disconnect();" +
                        "        delete body._lanviza_mutation_observer;" +
                        "    }" +
                        "    return [[count], output];" +
                        "})();";
                return script;
            }

            @Override
            public void draw(final Canvas canvas, final DrawCallback next) {
                // Blocks re-entry within one capture.
                if (busy) {
                    return;
                }

                // Checked before busy is set, so a null canvas does not block a later call.
                if (canvas == null) {
                    target.discard();
                    return;
                }

                // From here on the drawer stays busy until capture() clears the flag, so a second
                // masker draw in the same capture returns without doing anything.
                busy = true;

                List<Runnable> pending = new ArrayList<Runnable>();
                // the masks of the elements every selector matched, drawn together at the end
                final List<RectF> masks = new ArrayList<RectF>();
                int webViewCount = 0;
                for (final View container : WebViewCapturer.this.views) {
                    for (final WebView webView : IdCounter.findViewsByType(container, WebView.class)) {
                        webViewCount += 1;
                        // Refreshes each WebView's full snapshot before measuring, so any change
                        // since the visual-state stage marks it inactive.
                        updateState(webView);

                        if (selectors.size() > 0) {
                            for (String selector : selectors) {
                                // Each selector gets its own script, so two selectors over two
                                // WebViews run four scripts, and pendingCount has to come back to
                                // zero from four.
                                final String script = buildRectScript(selector);

                                // Pauses the WebView's JavaScript timers until the result comes
                                // back, so animations do not move elements between measuring and
                                // drawing. They resume once the result is read, fails to parse or
                                // is missing.
                                webView.pauseTimers();

                                final ValueCallback<String> rectCallback = new ValueCallback<String>() {
                                    // Converts each edge separately with toPx.
                                    private RectF toRect(double left, double top, double right, double bottom) {
                                        return new RectF(toPx(left), toPx(top), toPx(right), toPx(bottom));
                                    }

                                    // Scales CSS pixels by densityDpi/160, multiplies by the
                                    // WebView scale and divides by density; for example, 10 with
                                    // densityDpi 480, density 3.0 and scale 3.0 gives 10 * 3 * 3 /
                                    // 3 = 30 px.
                                    private float toPx(double dp) {
                                        DisplayMetrics metrics = container.getContext().getResources().getDisplayMetrics();
                                        return (float) dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT) * webView.getScale() / metrics.density;
                                    }

                                    // Shifts the rectangle by the WebView's screen position minus
                                    // the container's, minus the WebView scroll, plus the height
                                    // by which the root view falls short of the display, then
                                    // grows every side by ceil(densityDpi/160). For example, a
                                    // WebView at y 200, a container at 0, scrollY 50 and a
                                    // 2400-pixel display with a 2337-pixel root give offsetY 200 -
                                    // 0 - 50 + 63 = 213, and densityDpi 420 grows each edge by 3.
                                    private RectF offsetRect(RectF rect, View parent, View child) {
                                        int[] parentCoordinates = new int[2];
                                        int[] childCoordinates = new int[2];
                                        parent.getLocationOnScreen(parentCoordinates);
                                        child.getLocationOnScreen(childCoordinates);

                                        DisplayMetrics displayMetrics = container.getContext().getResources().getDisplayMetrics();
                                        int insetHeight = Math.max(0, displayMetrics.heightPixels - container.getRootView().getMeasuredHeight());

                                        int horizontalWebViewScroll = webView.getScrollX();
                                        int verticalWebViewScroll = webView.getScrollY();
                                        int offsetX = parentCoordinates[0] - childCoordinates[0] - horizontalWebViewScroll;
                                        int offsetY = parentCoordinates[1] - childCoordinates[1] - verticalWebViewScroll + insetHeight;

                                        int pixelGrowth = (int) Math.ceil((float) displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);

                                        RectF result = new RectF(
                                                rect.left + offsetX - pixelGrowth,
                                                rect.top + offsetY - pixelGrowth,
                                                rect.right + offsetX + pixelGrowth,
                                                rect.bottom + offsetY + pixelGrowth
                                        );

                                        return result;
                                    }

                                    // Intersects the rectangle with the WebView's on-screen bounds
                                    // by clamping each edge; without overlap the result ends up
                                    // with left greater than right or top greater than bottom.
                                    private RectF clipToView(RectF rect, View view) {
                                        int[] coordinates = new int[2];
                                        view.getLocationOnScreen(coordinates);
                                        RectF parentRect = new RectF(
                                                coordinates[0],
                                                coordinates[1],
                                                coordinates[0] + view.getWidth(),
                                                coordinates[1] + view.getHeight()
                                        );
                                        RectF output = new RectF(
                                                Math.max(rect.left, parentRect.left),
                                                Math.max(rect.top, parentRect.top),
                                                Math.min(rect.right, parentRect.right),
                                                Math.min(rect.bottom, parentRect.bottom)
                                        );
                                        return output;
                                    }

                                    @Override
                                    public void onReceiveValue(String jsonText) {
                                        // A null value comes from evaluateScript below API 19.
                                        // Timers are resumed here because the finally below is not
                                        // reached on this path.
                                        if (jsonText == null) {
                                            Log.w(LogTags.Constants, "Skipping WebView screenshot due to api level incompatibility");
                                            webView.resumeTimers();
                                            target.discard();
                                            return;
                                        }

                                        // Forced check: at this point only a scroll or scale
                                        // change since the first snapshot deactivates the state.
                                        recordState(webView, true);

                                        DrawCallback next = null;

                                        try {
                                            JSONArray result = new JSONArray(jsonText);

                                            // Every matched element is masked, but only when the
                                            // result has exactly the two-part shape the script
                                            // returns.
                                            if (result.length() == 2) {
                                                JSONArray rectList = result.getJSONArray(1);
                                                for (int i = 0; i < rectList.length(); i++) {
                                                    JSONArray rect = rectList.getJSONArray(i);

                                                    // getDouble throws JSONException for a missing or
                                                    // non-numeric edge, which drops the whole screenshot
                                                    // through the catch below.
                                                    final double left = rect.getDouble(0);
                                                    final double top = rect.getDouble(1);
                                                    final double right = rect.getDouble(2);
                                                    final double bottom = rect.getDouble(3);

                                                    RectF rectPx = toRect(left, top, right, bottom);
                                                    // offsetRect gets the WebView as parent and the
                                                    // container as child.
                                                    masks.add(clipToView(offsetRect(rectPx, webView, container), webView));
                                                }
                                            }

                                            // The last pending callback hands on the masks of all
                                            // callbacks.
                                            if (pendingCount.decrementAndGet() == 0) {
                                                // next stays null when no element matched, and
                                                // MutationCheckCallback treats that as a reason to
                                                // discard.
                                                if (!masks.isEmpty()) {
                                                    next = new DrawCallback() {
                                                        @Override
                                                        public void draw(Canvas canvas, DrawCallback next) {
                                                            Paint rectPaint = new Paint();
                                                            rectPaint.setColor(Color.BLACK);
                                                            for (RectF adjustedRect : masks) {
                                                                canvas.drawRect(adjustedRect, rectPaint);
                                                            }
                                                        }
                                                    };
                                                }
                                                // Only the last answer's result reaches the
                                                // callback, so its mutation count is the one that
                                                // gets checked.
                                                screenshotCallback.onCaptured(next, result);
                                            }
                                        } catch (JSONException ex) {
                                            Log.e(LogTags.Constants, "Error during receiving selector rect: ", ex);
                                            // the screenshot cannot be masked: it is dropped
                                            target.discard();
                                        } finally {
                                            // Runs on every path after the null check, so each
                                            // pauseTimers call made for a script is matched by one
                                            // resume.
                                            webView.resumeTimers();
                                        }
                                    }
                                };

                                // Queued and run once all WebViews have been visited
                                pending.add(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each queued run first lets the next drawer draw onto the
                                        // same canvas, then starts the rect script, which adds its
                                        // own pending count.
                                        next.draw(canvas, null);
                                        evaluateScript(webView, script, rectCallback);
                                    }
                                });
                            }
                        } else {
                            // With no selectors and nothing pending, no masks can be measured, so
                            // the capture is dropped.
                            if (pendingCount.get() == 0) {
                                target.discard();
                            }
                        }
                    }
                }

                // With no WebView in any container there is nothing to measure, so the masker
                // draws without a web drawer and the screenshot is delivered now.
                if (webViewCount == 0) {
                    Log.d("WebViewCapture", "Took a screenshot with 0 WebViews");
                    masker.draw(null);
                    target.deliver();
                }

                for (Runnable draw : pending) {
                    draw.run();
                }
            }
        };
    }

    private ReadyCallback createRequester(final List<View> views, final ScreenMasker masker) {
        return new VisualStateRequester(this, views, masker);
    }

    /**
     * On API 23 and later the per-capture state is reset before the observers are installed, so a
     * capturer can be reused. Below API 23, any WebView drops the screenshot, while none lets it
     * be drawn and delivered at once.
     */
    public void capture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.v(LogTags.Constants, "Installing WebView mutation observers...");
            states.clear();
            pendingCount.set(0);
            busy = false;

            int webViewCount = 0;
            for (View container : WebViewCapturer.this.views) {
                for (WebView webView : IdCounter.findViewsByType(container, WebView.class)) {
                    webViewCount += 1;
                    installObserver(webView, masker);
                }
            }
            // With no WebView, no install answer will ever arrive, so the screenshot has to be
            // finished here.
            if (webViewCount == 0) {
                masker.draw(null);
                Log.v(LogTags.Constants, "Took a screenshot with 0 WebViews");
                target.deliver();
            }
        } else {
            int totalViews = 0;
            for (View view : WebViewCapturer.this.views) {
                for (WebView webView : IdCounter.findViewsByType(view, WebView.class)) {
                    totalViews += 1;
                }
            }
            if (totalViews > 0) {
                target.discard();
            } else {
                masker.draw(null);
                Log.v(LogTags.Constants, "Took a screenshot with 0 WebViews");
                target.deliver();
            }
        }
    }
}
