package com.lanviza.hooks.screenshots;

import com.lanviza.masking.ScreenshotResult;

/**
 * Receives the screenshot taken at a crash, once, on the crashing thread.
 */
public interface ScreenshotCallback {
    /**
     * @param result the masked screenshot, or null when none could be taken
     */
    void onScreenshot(ScreenshotResult result);
}
