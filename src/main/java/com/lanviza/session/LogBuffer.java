package com.lanviza.session;

import com.lanviza.events.EventQueue;
import com.lanviza.model.LogEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own log lines (SessionManager.addLogLine). Lines added before a session starts wait
 * here and are queued when it begins; once a queue was given, lines go straight to it.
 */
class LogBuffer {

    static final String LEVEL = "I";
    static final String TAG = "log";

    private final List<String> lines = new ArrayList<>();
    private EventQueue queue;

    synchronized void add(String message) {
        if (queue != null) {
            queue.addEvent(new LogEvent(-1, LEVEL, TAG, message));
        } else {
            lines.add(message);
        }
    }

    synchronized void flushTo(EventQueue queue) {
        this.queue = queue;
        for (String line : lines) {
            queue.addEvent(new LogEvent(-1, LEVEL, TAG, line));
        }
        lines.clear();
    }
}
