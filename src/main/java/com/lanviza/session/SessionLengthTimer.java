package com.lanviza.session;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.SessionStateListener;
import com.lanviza.events.SessionLengthEvent;
import com.lanviza.events.EventQueue;
import com.lanviza.settings.Settings;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot TimerTask. A TimerTask cannot be rescheduled, so rearm disarms this one through the
 * expired flag and schedules a fresh instance.
 */
public class SessionLengthTimer extends TimerTask {

    private EventQueue recorder;
    private Settings settings;
    private List<SessionStateListener> listeners;
    private Timer timer;
    private ExpiryCallback callback;

    public interface ExpiryCallback {
        void onExpired();
    }

    private volatile boolean expired = false;

    public SessionLengthTimer(
            EventQueue recorder,
            Settings settings,
            Timer timer,
            List<SessionStateListener> listeners,
            ExpiryCallback onExpired) {

        this.recorder = recorder;
        this.settings = settings;
        this.listeners = listeners;
        this.timer = timer;
        this.callback = onExpired;
    }

    private void notifyLimitReached(boolean putEvent) {
        expired = true;

        // The limit is in milliseconds. Listeners and the event receive it divided by 1000.
        Log.v(LogTags.Constants, "Session is longer than limit of " + Math.floor(settings.getMaxSessionLength()) + " miliseconds");
        for (SessionStateListener listener : listeners) {
            listener.onSessionLengthReached(settings.getMaxSessionLength() / 1000l);
        }

        if (putEvent) {
            recorder.addEvent(new SessionLengthEvent(settings.getMaxSessionLength() / 1000l));
        }
        callback.onExpired();
    }

    @Override
    synchronized public final void run() {
        // Only run checks the flag. expire and onLimitReached notify every time they are called,
        // even after expiry.
        if (expired) {
            return;
        }
        onLimitReached();
    }

    /**
     * Notifies listeners and the callback without queuing a SessionLengthEvent.
     */
    synchronized public final void expire() {
        notifyLimitReached(false);
    }

    synchronized public final void onLimitReached() {
        notifyLimitReached(true);
    }

    synchronized public final void disarm() {
        expired = true;
    }

    /**
     * This instance is only flagged, not cancelled. Its pending run returns early, and the new
     * task gets a full limit counted from now.
     */
    synchronized public SessionLengthTimer rearm() {
        disarm();
        SessionLengthTimer next = new SessionLengthTimer(recorder, settings, timer, listeners, this.callback);
        timer.schedule(next, settings.getMaxSessionLength());
        return next;
    }

    /**
     * Call at most once. Timer throws IllegalStateException for a task already scheduled, or when
     * the timer is cancelled.
     */
    public void schedule() {
        timer.schedule(this, settings.getMaxSessionLength());
    }
}
