package com.lanviza.masking;

/**
 * Receives the result of a ScreenshotRequest, once, on the main thread.
 */
public interface CaptureCallback {
    /**
     * @param result the masked screenshot, or null when none could be taken
     */
    void onCaptured(ScreenshotResult result);
}
