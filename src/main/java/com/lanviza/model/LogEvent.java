package com.lanviza.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One log line (event 2), at the given seconds from the session start.
 */
public class LogEvent extends Event {
    public LogEvent(double timestamp, String level, String tag, String message) {
        super(2, fields(level, tag));
        getData().put("message", message);
        setTimestamp(timestamp);
    }

    static Map<String, Object> fields(String level, String tag) {
        Map<String, Object> data = new HashMap<>(4);
        data.put("level", level);
        data.put("tag", tag);
        return data;
    }
}
