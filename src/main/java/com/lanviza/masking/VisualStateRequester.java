/*
 * Runs once the install script of the last mutation observer has answered. It adds one pending
 * count for each WebView and asks that WebView to report when its current content is ready to
 * draw; VisualStateListener counts these off. With no WebView it draws and delivers at once.
 */
package com.lanviza.masking;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

import com.lanviza.LogTags;
import com.lanviza.utils.IdCounter;

class VisualStateRequester implements WebViewCapturer.ReadyCallback {
    final WebViewCapturer capturer;
    final List<View> views;
    final ScreenMasker masker;

    VisualStateRequester(WebViewCapturer capturer, List<View> views, ScreenMasker masker) {
        this.capturer = capturer;
        this.views = views;
        this.masker = masker;
    }

    @Override
    public void onReady() {
        int webViewCount = 0;
        for (View container : views) {
            for (WebView view : IdCounter.findViewsByType(container, WebView.class)) {
                webViewCount += 1;
                capturer.pendingCount.incrementAndGet();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The hashCode serves as the request id, and VisualStateListener only counts
                    // down for an answer that carries the same id.
                    final long requestId = view.hashCode();
                    view.postVisualStateCallback(requestId, new VisualStateListener(this, view, requestId));
                } else {
                    // postVisualStateCallback exists only from API 23, so below that the capture
                    // is dropped.
                    capturer.target.discard();
                }
            }
        }
        if (webViewCount == 0) {
            Log.v(LogTags.Constants, "Took a screenshot with 0 WebViews");
            masker.draw(null);
            capturer.target.deliver();
        }
    }
}
