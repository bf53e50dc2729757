package com.lanviza.settings;

import com.lanviza.utils.ResponseKeys;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The features the server turned on for this app (its "options"), as SettingsParser read them.
 * A feature that is not listed is off.
 */
public class Settings {

    static final String GYROSCOPE = "gyroscope";
    static final String FRAMES = "frames";
    static final String PROXIMITY = "proximity";
    static final String TOUCHES = "touches";
    static final String CONNECTIVITY_CHECK = "connectivity-check";

    private static final int DEFAULT_MAX_FEEDBACK_PROMPTS = 3;

    private final Set<String> features;
    private final Map<String, String> values;

    /**
     * Read-only views over the given collections, not copies; SettingsParser builds fresh ones on
     * each parse.
     */
    Settings(Set<String> features, Map<String, String> values) {
        this.features = Collections.unmodifiableSet(features);
        this.values = Collections.unmodifiableMap(values);
    }

    /**
     * An option given as "name=value" is listed under its name too, so it counts as enabled.
     */
    private boolean isEnabled(String feature) {
        return features.contains(feature);
    }

    public boolean isLogsEnabled() {
        return isEnabled(ResponseKeys.logcatMetric);
    }

    public boolean isScreenshotsEnabled() {
        return isEnabled(ResponseKeys.videoOption);
    }

    public boolean isShakeFeedbackEnabled() {
        return isEnabled(ResponseKeys.shakeOption);
    }

    public boolean isBackgroundRecordingEnabled() {
        return isEnabled(ResponseKeys.recordOnBackgroundOption);
    }

    public boolean isAudioEnabled() {
        return isEnabled(ResponseKeys.recordAudioOption);
    }

    public boolean isLocationEnabled() {
        return isEnabled(ResponseKeys.gpsMetric);
    }

    public boolean isWifiEnabled() {
        return isEnabled(ResponseKeys.wifiMetric);
    }

    public boolean isTelephonyEnabled() {
        return isEnabled(ResponseKeys.phoneSignalMetric);
    }

    public boolean isGyroscopeEnabled() {
        return isEnabled(GYROSCOPE);
    }

    public boolean isFramesEnabled() {
        return isEnabled(FRAMES);
    }

    public boolean isProximityEnabled() {
        return isEnabled(PROXIMITY);
    }

    public boolean isTouchesEnabled() {
        return isEnabled(TOUCHES);
    }

    public boolean isConnectivityCheckEnabled() {
        return isEnabled(CONNECTIVITY_CHECK);
    }

    public boolean userInteractionsEnabled() {
        return isEnabled(ResponseKeys.userInteractionsMetric);
    }

    /**
     * Every EditText is hidden in screenshots, not only password fields.
     */
    public boolean isHideUserInputEnabled() {
        return isEnabled(ResponseKeys.hideUserInputOption);
    }

    /**
     * The longest a session may run, in milliseconds ("session-length=..."), or -1 for no limit.
     */
    public long getMaxSessionLength() {
        // A missing or non-numeric value gives -1.
        return number(ResponseKeys.sessionLengthMetric, -1);
    }

    /**
     * How many times a shake may prompt for feedback in one session ("max-shakes-allowed=...").
     */
    public int getMaxFeedbackPrompts() {
        // A missing or non-numeric max-shakes-allowed gives 3.
        return (int) number(ResponseKeys.maxShakesAllowedOption, DEFAULT_MAX_FEEDBACK_PROMPTS);
    }

    /**
     * The factor from screen pixels to screenshot pixels, which touch coordinates share:
     * "video-quality=low" gives 0.25, "medium" 0.5, anything else 1.
     */
    public float scale() {
        // Example: a 1080-pixel-wide screen gives a 270-pixel screenshot at "low" and 540 at
        // "medium".
        String quality = values.get(ResponseKeys.videoQualityOption);
        if ("low".equals(quality)) {
            return 0.25f;
        }
        if ("medium".equals(quality)) {
            return 0.5f;
        }
        return 1f;
    }

    /**
     * The server's options that the feedback form applies (verify-email).
     */
    public HashSet<String> getFeedbackSettings() {
        // A new set on each call, so the caller may change it.
        HashSet<String> result = new HashSet<>();
        if (isEnabled(ResponseKeys.verifyEmailOption)) {
            result.add(ResponseKeys.verifyEmailOption);
        }
        return result;
    }

    private long number(String key, long defaultValue) {
        try {
            // Long.parseLong also throws NumberFormatException for a missing key's null, so absent
            // and malformed values both fall back.
            return Long.parseLong(values.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
