package com.lanviza.session;

import com.lanviza.events.EventQueue;
import com.lanviza.hooks.logs.LogListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own log lines (SessionManager.addLogLine). Lines added before a session starts wait
 * here and are queued when it begins; once the session's queue was given, lines are queued at
 * once. Each line goes through the manager's log listener, as a logEvent line does, so the app's
 * filter and the encryptor apply to it.
 */
class LogBuffer {

    static final String LEVEL = "I";
    static final String TAG = "log";

    private final List<String> lines = new ArrayList<>();
    private final LogListener listener;
    private EventQueue queue;

    LogBuffer(LogListener listener) {
        this.listener = listener;
    }

    /**
     * Until flushTo has given a queue, lines are only kept; after that each goes to the listener
     * at once.
     */
    synchronized void add(String message) {
        if (queue != null) {
            listener.onLogLine(System.currentTimeMillis(), LEVEL, TAG, message);
        } else {
            lines.add(message);
        }
    }

    /**
     * Buffered lines keep their order and carry the time of the flush, not the time they were
     * added.
     */
    synchronized void flushTo(EventQueue queue) {
        this.queue = queue;
        for (String line : lines) {
            listener.onLogLine(System.currentTimeMillis(), LEVEL, TAG, line);
        }
        lines.clear();
    }
}
