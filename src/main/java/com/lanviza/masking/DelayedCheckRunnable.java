/*
 * Runs on the UI thread after the delay posted by the mutation check and makes the final call. It
 * re-records each tracked WebView with a scroll-and-scale comparison and puts back its original
 * layer type. The screenshot is delivered only when every state is still active, and discarded
 * otherwise.
 */
package com.lanviza.masking;

import android.util.Log;
import android.webkit.WebView;

class DelayedCheckRunnable implements Runnable {
    final MutationCheckCallback callback;

    DelayedCheckRunnable(MutationCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean frozen = true;
        for (WebView w : callback.capturer.states.keySet()) {
            callback.capturer.recordState(w, true);
            // frozen stays false once any state is inactive, but the loop keeps going so that
            // every WebView still gets its layer type restored.
            frozen = frozen && callback.capturer.states.get(w).isActive();
            callback.capturer.states.get(w).restore();
        }

        if (frozen) {
            Log.v("WebViewCapture", "Took a screenshot with " + callback.selectors.size() + " hidden web elements");
            callback.capturer.target.deliver();
        } else {
            Log.v("WebViewCapture", "Mutation detected during screenshots of WebView after threshold delay!");
            callback.capturer.target.discard();
        }
    }
}
