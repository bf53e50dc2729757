package com.lanviza;

import java.util.Map;

/**
 * Handed in by the app to SessionManager.startDistributionCheck. The server's answer arrives on
 * the main thread: its fields on success, or the reason when the check could not be made.
 */
public interface DistributionStatusListener {
    /**
     * The server's fields, each as a string keyed by its name.
     */
    void onDistributionStatus(Map<String, String> status);

    void onDistributionFailure(String reason);
}
