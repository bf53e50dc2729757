package com.lanviza.network.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object whose put does not throw: a value JSON cannot hold is left out.
 */
public class ParamMap extends JSONObject {

    public ParamMap() {
    }

    public ParamMap(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSONObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONObject put(String name, Object value) {
        try {
            return super.put(name, value);
        } catch (JSONException e) {
            return this;
        }
    }
}
