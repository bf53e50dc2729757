/*
 * Receives the parsed result of the rect script whose answer brought pendingCount to zero,
 * together with a callback that paints the masks, and decides whether the screenshot may go ahead.
 * For each distinct WebView under the capturer's containers it forces a scroll-and-scale check and
 * rejects the capture if the result is missing or reports mutations. Once nothing is pending, it
 * confirms that every tracked state is active, takes a fresh canvas from the target, paints the
 * masks and schedules DelayedCheckRunnable DELAY_MS later for a last check.
 */
package com.lanviza.masking;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

import com.lanviza.LogTags;
import com.lanviza.utils.IdCounter;

class MutationCheckCallback implements WebViewCapturer.ScreenshotCallback {
    final WebViewCapturer capturer;
    final Set<String> selectors;

    MutationCheckCallback(WebViewCapturer capturer, Set<String> selectors) {
        this.capturer = capturer;
        this.selectors = selectors;
    }

    @Override
    public void onCaptured(DrawCallback next, JSONArray result) {
        // With no selectors nothing happens here, so this method calls neither deliver nor
        // discard.
        if (selectors.size() > 0) {
            Set<WebView> processedViews = new HashSet<WebView>();
            for (View container : capturer.views) {
                for (final WebView view : IdCounter.findViewsByType(container, WebView.class)) {

                    // Each WebView is handled only once
                    if (processedViews.contains(view)) {
                        continue;
                    }
                    processedViews.add(view);

                    capturer.recordState(view, true);

                    // A null result means the scripts could not run, so the capture is dropped.
                    if (result == null) {
                        Log.w(LogTags.Constants, "Skipping WebView screenshot due to api level incompatibility");
                        capturer.target.discard();
                        return;
                    }

                    // The first part of the script result is the page's mutation counter wrapped
                    // in an array. Only exactly [0] means the observer saw no change between being
                    // installed and the measurement; a missing part or any other count discards
                    // the screenshot.
                    if (result.optJSONArray(0) == null || !result.optJSONArray(0).toString().equals("[0]")) {
                        Log.v("WebViewCapture", "Mutation observed during screenshots of WebView, skipping sending screenshots! " + result.optJSONArray(0));
                        capturer.target.discard();
                        return;
                    }

                    if (capturer.pendingCount.get() == 0) {
                        boolean frozen = true;
                        for (WebView w : capturer.states.keySet()) {
                            capturer.recordState(w, true);
                            frozen = frozen && capturer.states.get(w).isActive();
                        }

                        // next is null when no selector matched any element, and that also drops
                        // the capture.
                        if (next == null || !frozen) {
                            Log.v("WebViewCapture", "Mutation detected during screenshots of WebView due to user gesture or " +
                                    "DOM animations, skipping sending screenshots!");
                            capturer.target.discard();
                            return;
                        }

                        // getCanvas returns a canvas over a fresh copy of what has been drawn so
                        // far, so the masks are painted on top of the content.
                        capturer.canvas = capturer.target.getCanvas();

                        // Draw once now, then check the WebViews again after a short delay
                        next.draw(capturer.canvas, null);

                        // Posting on the container gives the page time to change again before
                        // DelayedCheckRunnable compares the states once more.
                        container.postDelayed(new DelayedCheckRunnable(this), WebViewCapturer.DELAY_MS);
                    }
                }
            }
        }
    }
}
