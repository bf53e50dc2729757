package com.lanviza.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One recorded event. The type says what happened (0 heartbeat, 2 log line, 3 touch or key, 15
 * data network, 16 status, 18 activity, 24 network request, 25 marker, 26 tap, and the sensor
 * recorders' types); data holds its fields. A timestamp of -1 means "not set yet": the queue then
 * sets the seconds since the session start.
 */
public class Event {

    private final int type;
    private final Map<String, Object> data;
    private double timestamp = -1.0;

    public Event(int type) {
        this(type, null);
    }

    public Event(int type, Map<String, ?> data) {
        this.type = type;
        this.data = data != null ? new HashMap<String, Object>(data) : new HashMap<String, Object>();
    }

    public int getType() {
        return type;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("timestamp", timestamp);
            json.put("data", new JSONObject(data));
        } catch (JSONException e) {
            // type and timestamp are plain numbers, the data map cannot fail here
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
