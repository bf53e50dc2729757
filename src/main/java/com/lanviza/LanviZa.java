package com.lanviza;

/**
 * Types that the app hands to the library.
 */
public class LanviZa {

    /**
     * Set with SessionManager.setLogEventFilter: a log line is recorded only when accept returns
     * true.
     */
    public interface LogEventFilter {
        /**
         * Return false to keep the line out of what is recorded.
         */
        boolean accept(String level, String tag, String message);
    }
}
