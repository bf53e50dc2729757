package com.lanviza.hooks.logs;

import android.util.Log;

import com.lanviza.LogTags;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads the device log on a thread of its own and hands each line to its LogListener. While
 * paused it goes on reading but drops the lines. When reading fails or the log ends, the
 * listener hears onLogReaderFailed once, unless the reader was shut down.
 */
public abstract class LogReader {

    private final LogListener listener;
    private final String threadName;
    /**
     * Makes onLogReaderFailed fire at most once.
     */
    private final AtomicBoolean failureReported = new AtomicBoolean(false);
    /**
     * Read and written only under this object's lock.
     */
    private boolean started = false;
    private volatile boolean paused = false;
    private volatile boolean stopped = false;

    protected LogReader(LogListener listener, String threadName) {
        this.listener = listener;
        this.threadName = threadName;
    }

    /**
     * Starts the reading thread. A reader starts once; starting it again, or after shutdown,
     * does nothing.
     */
    public void start() {
        synchronized (this) {
            // Checked and set under the lock, so two callers cannot start two threads.
            if (started || stopped) {
                return;
            }
            started = true;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    read();
                } catch (Throwable t) {
                    Log.d(LogTags.Constants, "Log reader " + threadName + " failed: " + t);
                }
                // read() only returns while the reader is on when the log could not be read on
                if (!stopped) {
                    reportFailure();
                }
            }
        }, threadName);
        // Daemon, so a read that blocks never keeps the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops reading for good and releases the log. It does not wait for the reading thread.
     */
    public void shutdown() {
        // Set before close, so read(), ended by the closed log, sees it is stopped and no failure
        // is reported.
        stopped = true;
        close();
    }

    public void pauseReading() {
        paused = true;
    }

    public void resumeReading() {
        paused = false;
    }

    /**
     * Whether the reader is switched on: started, and neither paused nor shut down. A failure
     * is told to the listener instead.
     */
    public boolean isReading() {
        synchronized (this) {
            return started && !paused && !stopped;
        }
    }

    protected boolean isStopped() {
        return stopped;
    }

    /**
     * Reads the log on the reader's thread, calling deliver for each line, until the log ends
     * or the reader is shut down. Returning or throwing while the reader is on counts as a
     * failure.
     */
    protected abstract void read() throws Exception;

    /**
     * Releases what read() opened. Called from shutdown, on the caller's thread; read() must
     * check isStopped() after opening, in case shutdown came first.
     */
    protected abstract void close();

    protected void deliver(long timestampMillis, String level, String tag, String message) {
        // Lines read while paused or after shutdown are dropped, not buffered.
        if (!paused && !stopped) {
            listener.onLogLine(timestampMillis, level, tag, message);
        }
    }

    private void reportFailure() {
        if (failureReported.compareAndSet(false, true)) {
            listener.onLogReaderFailed();
        }
    }
}
