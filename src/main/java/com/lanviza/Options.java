package com.lanviza;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The app's own options, read by the library when a session starts (enableCrashReporter,
 * enableFeedbackForm, ignore-auto-update, blinking-dot, x-auto-update-setflags, the user label,
 * x-enabled-metrics and x-disabled-metrics).
 * <p/>
 * Attributes handed to startWithAttributes apply at once. The editing calls (add, remove,
 * setValue, setKey with setDefault, clear) are staged and apply only on commit; discard drops
 * them, restore brings back the options as they were before the last commit, and reset drops
 * everything. A ratio is the share of sessions an edit applies to, from 0 (none) to 1 (all): it
 * is drawn once, when the edit is staged.
 */
public class Options {

    /**
     * A distinct String instance, compared by identity in commit. A value "removed" staged through
     * setValue is therefore kept as a value, not taken as a removal.
     */
    private static final String REMOVED = new String("removed");

    private final Random random = new Random();
    private Map<String, String> values = new HashMap<>();
    /**
     * The values as they were before the last commit. Restore copies from it and leaves it as it
     * is, so a second restore gives the same result.
     */
    private Map<String, String> previous = new HashMap<>();
    private final Map<String, String> staged = new HashMap<>();
    /**
     * Set by clear, so that commit empties values first and then applies the edits staged after
     * the clear.
     */
    private boolean clearStaged = false;
    private String key;

    /**
     * Applies at once, without staging, and is not captured in previous until the next commit. A
     * null map is ignored.
     */
    public synchronized void putAttributes(Map<String, String> attributes) {
        if (attributes != null) {
            values.putAll(attributes);
        }
    }

    public synchronized String getString(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getAttribute(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    /**
     * "true" and "1" read as true, any other value as false, and a missing one as defaultValue.
     */
    public Boolean getBoolean(String key, Boolean defaultValue) {
        String value = getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    public synchronized void add(String key) {
        staged.put(key, "true");
    }

    public synchronized void remove(String key) {
        staged.put(key, REMOVED);
    }

    /**
     * The draw is made here, once. nextFloat lies in [0, 1), so a ratio of 0 never stages the
     * value, 1 always does, and 0.25 stages it on about a quarter of calls.
     */
    public synchronized void setValue(String key, String value, float ratio) {
        if (random.nextFloat() < ratio) {
            staged.put(key, value);
        }
    }

    /**
     * Only remembered; nothing is staged until setDefault.
     */
    public synchronized void setKey(String key) {
        this.key = key;
    }

    /**
     * Stages the key chosen with setKey as set, for the given share of sessions.
     */
    public synchronized void setDefault(float ratio) {
        if (key != null) {
            setValue(key, "true", ratio);
        }
    }

    public synchronized void clear() {
        staged.clear();
        clearStaged = true;
    }

    public synchronized void discard() {
        staged.clear();
        clearStaged = false;
    }

    /**
     * The snapshot is taken before any change, so restore undoes this whole commit, a staged clear
     * included.
     */
    public synchronized void commit() {
        previous = new HashMap<>(values);
        if (clearStaged) {
            values.clear();
        }
        for (Map.Entry<String, String> entry : staged.entrySet()) {
            if (entry.getValue() == REMOVED) {
                values.remove(entry.getKey());
            } else {
                values.put(entry.getKey(), entry.getValue());
            }
        }
        // Staged edits apply once; the next commit starts with nothing staged.
        discard();
    }

    public synchronized void restore() {
        values = new HashMap<>(previous);
    }

    /**
     * Unlike clear, this applies at once and also forgets previous and the setKey key, so a later
     * restore gives empty values.
     */
    public synchronized void reset() {
        values.clear();
        previous.clear();
        discard();
        key = null;
    }
}
