package com.lanviza.hooks.logs;

/**
 * Hears what a LogReader reads: each log line, and once that the reader could not go on.
 */
public interface LogListener {

    /**
     * @param timestampMillis when the line was logged, in milliseconds since the epoch
     * @param level           the line's priority letter: V, D, I, W, E or F
     */
    void onLogLine(long timestampMillis, String level, String tag, String message);

    /**
     * The reader failed to read the log (it could not be opened, or it ended) and has stopped.
     * Called at most once per reader, and never after its shutdown.
     */
    void onLogReaderFailed();
}
