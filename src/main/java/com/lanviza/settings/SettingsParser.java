package com.lanviza.settings;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.lanviza.Options;
import com.lanviza.utils.ResponseKeys;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reads the server's options ("logcat", "video", "session-length=60000", ...) into Settings. The
 * app's own options can add features (x-enabled-metrics) or take them away (x-disabled-metrics),
 * each a list separated by "," or "|". Audio stays off while RECORD_AUDIO is not granted.
 */
public class SettingsParser {

    private final Context context;
    private final Options options;

    public SettingsParser(Context context, Options options) {
        this.context = context;
        this.options = options;
    }

    public Settings parse(String[] features) {
        Set<String> enabled = new HashSet<>();
        Map<String, String> values = new HashMap<>();
        for (String feature : features) {
            // "session-length=60000" enables "session-length" and maps it to "60000"; for a
            // repeated key the last value wins.
            String name = feature.trim();
            int separator = name.indexOf('=');
            if (separator >= 0) {
                values.put(name.substring(0, separator), name.substring(separator + 1));
                name = name.substring(0, separator);
            }
            // An entry like "=5" keeps its value under the empty name but enables nothing.
            if (!name.isEmpty()) {
                enabled.add(name);
            }
        }

        if (options != null) {
            enabled.addAll(list(options.getString(ResponseKeys.enabledMetricsOption, null)));
            // Removal runs after addition, so a name in both lists ends up off.
            enabled.removeAll(list(options.getString(ResponseKeys.disabledMetricsOption, null)));
        }

        // Checked after the app's lists, so x-enabled-metrics cannot turn audio on without the
        // permission; with no context the check is skipped.
        if (context != null && context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            enabled.remove(ResponseKeys.recordAudioOption);
        }
        return new Settings(enabled, values);
    }

    private static Set<String> list(String value) {
        Set<String> result = new HashSet<>();
        if (value != null) {
            // Example: "gps| wifi,," gives {"gps", "wifi"}.
            for (String item : value.split("[,|]")) {
                if (!item.trim().isEmpty()) {
                    result.add(item.trim());
                }
            }
        }
        return result;
    }
}
