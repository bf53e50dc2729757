/*
 * Keeps the last app version known on this device and converts it to and from JSON under the key
 * lastKnownVersion; a null version means none is known.
 */
package com.lanviza.update;

import com.lanviza.network.json.ParamMap;

import org.json.JSONException;

/**
 * State record about last known version of application in current device.
 */
public class KnownVersionState {

    private Long knownVersion;

    public KnownVersionState(Long knownVersion) {
        this.knownVersion = knownVersion;
    }

    /**
     * Null input, unparsable input or JSON without the key all give a null version. For example,
     * {"lastKnownVersion": 42} gives 42.
     */
    public static KnownVersionState fromJson(String value) {
        if (value != null) {
            ParamMap json;
            try {
                json = new ParamMap(value);
            } catch (JSONException e) {
                json = new ParamMap();
            }
            if (json.has("lastKnownVersion")) {
                long knownVersion = json.optLong("lastKnownVersion");
                return new KnownVersionState(knownVersion);
            } else {
                return new KnownVersionState(null);
            }
        } else {
            return new KnownVersionState(null);
        }
    }

    public Long getKnownVersion() {
        return knownVersion;
    }

    public String toJson() {
        ParamMap json = new ParamMap();
        json.put("lastKnownVersion", knownVersion);
        return json.toString();
    }
}
