package com.lanviza.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the session data captured for feedback in memory, under a number that an intent can
 * carry to the feedback form. The data holds objects no intent can carry (the screenshot, the
 * Transport, the app's verifier).
 */
public class BundleStore {

    private static final BundleStore instance = new BundleStore();

    private final Map<Integer, HashMap<String, Object>> bundles = new HashMap<>();
    private int lastId = 0;

    public static BundleStore getInstance() {
        return instance;
    }

    /**
     * The bundle is kept as given, not copied, until removed.
     */
    public synchronized Integer put(HashMap<String, Object> bundle) {
        // Ids start at 1, so 0 is never handed out.
        lastId++;
        bundles.put(lastId, bundle);
        return lastId;
    }

    public synchronized HashMap<String, Object> get(Integer id) {
        return bundles.get(id);
    }

    public synchronized void remove(Integer id) {
        bundles.remove(id);
    }

    /**
     * Removes every bundle whose value under key equals value.
     */
    public synchronized void removeWhere(String key, Object value) {
        // A null value removes nothing, not even bundles that lack the key.
        bundles.values().removeIf(bundle -> value != null && value.equals(bundle.get(key)));
    }
}
