package com.lanviza.masking;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

import com.lanviza.LogTags;
import com.lanviza.utils.IdCounter;

/**
 * Second stage. It waits for each WebView to commit its current DOM to a frame before the drawer
 * measures elements.
 */
class VisualStateRequester implements WebViewCapturer.ReadyCallback {
    final WebViewCapturer capturer;
    final List views;
    final ScreenMasker resultListener;

    VisualStateRequester(WebViewCapturer capturer, List views, ScreenMasker resultListener) {
        this.capturer = capturer;
        this.views = views;
        this.resultListener = resultListener;
    }

    @Override
    public void onReady() {
        int views = 0;
        for (View container : (List<View>) this.views) {
            for (WebView view : IdCounter.findViewsByType(container, WebView.class)) {
                views += 1;
                // Must come before posting, so an early onComplete cannot bring the count to 0
                // while other WebViews are still being counted.
                capturer.pendingCount.incrementAndGet();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // hashCode is used as the request id, so the listener matches only its own
                    // WebView's callback.
                    final long requestId = view.hashCode();
                    view.postVisualStateCallback(requestId, new VisualStateListener(this, view, requestId));
                } else {
                    capturer.target.unlockCanvas();
                }
            }
        }
        if (views == 0) {
            Log.v(LogTags.Constants, "Took a screenshot with 0 WebViews");
            resultListener.draw(null);
            capturer.target.lockCanvas();
        }
    }
}
