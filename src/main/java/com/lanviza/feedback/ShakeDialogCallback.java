/*
 * Opens feedback without asking, once data for showFeedbackDialog is ready. Fresh data goes to
 * BundleStore and onto the manager, the screenshot is dropped if unwanted, openFeedback runs, and
 * the in-progress flag is released even on failure.
 */
package com.lanviza.feedback;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.utils.BundleStore;
import com.lanviza.utils.ResponseKeys;

import java.util.HashMap;

class ShakeDialogCallback implements FeedbackManager.FeedbackDataCallback {
    final FeedbackManager manager;
    final boolean withScreenshot;

    ShakeDialogCallback(FeedbackManager manager, boolean withScreenshot) {
        this.manager = manager;
        this.withScreenshot = withScreenshot;
    }

    @Override
    public void onData(HashMap<String, Object> params) {
        // Returns before the try, so the flag is left untouched in this case.
        if (!manager.inProgress.get()) return;

        try {
            if (params != null) {
                manager.elapsedTime = (Float) params.get(ResponseKeys.SESSION_TIME);
                manager.bundleId = BundleStore.getInstance().put(params);
            }
            // Only freshly captured data loses its screenshot here; a reused bundle keeps whatever
            // it holds.
            if (!withScreenshot && params != null) {
                params.remove(ResponseKeys.SCREENSHOT);
            }
            // open intent
            Log.d(LogTags.Constants, ResponseKeys.OPENING_FEEDBACK + ", bundleId: " + manager.bundleId);
            manager.openFeedback(manager.bundleId, manager.elapsedTime);
        } catch (Throwable e) {
            Log.e(LogTags.Constants, "Failed opening feedback dialog", e);
        } finally {
            manager.inProgress.set(false);
        }
    }
}
