package com.lanviza.hooks.logs;

/**
 * Drops a log line that repeats the line just before it (same level, tag and message), so a
 * line logged over and over is sent once.
 */
public class LineFilter {

    private boolean hasLast = false;
    private String lastLevel;
    private String lastTag;
    private String lastMessage;

    /**
     * Returns false when the line equals the previous one given to this filter.
     */
    public synchronized boolean accept(String level, String tag, String message) {
        boolean repeated = hasLast && same(level, lastLevel) && same(tag, lastTag) && same(message, lastMessage);
        // The line is remembered even when repeated, so a line is dropped only right after an
        // equal one: A, A, B, A passes A, B, A.
        hasLast = true;
        lastLevel = level;
        lastTag = tag;
        lastMessage = message;
        return !repeated;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
