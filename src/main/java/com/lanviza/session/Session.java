package com.lanviza.session;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.network.transport.Transport;
import com.lanviza.network.transport.TransportFactory;
import com.lanviza.utils.ResponseKeys;

import java.util.Timer;

public class Session {

    /**
     * Set once when the class loads, so every Session in the process shares the same anonymous id.
     */
    public static final String anonymousId = "anonymous-" + System.currentTimeMillis();
    private long startTime = 0;
    private boolean started = false;
    private String token = null;
    private Transport sender;
    private String label;
    private boolean enabled = true;
    private Timer timer;

    /**
     * Copies only the token and start time. The copy is not started, has no sender or timer, and
     * is enabled.
     */
    public Session(Session session) {
        this.token = session.token;
        this.startTime = session.startTime;
    }

    public Session() {
    }

    public void start(String token, TransportFactory senderFactory, String serverEndpoint) {
        this.token = token;

        if (!(serverEndpoint.startsWith("http://") || serverEndpoint.startsWith("https://"))) {
            serverEndpoint = "http://" + serverEndpoint + "/services/";
        }

        Log.d(LogTags.Constants, "Using " + ResponseKeys.firstLine(serverEndpoint) + " as our endpoint for events");

        this.sender = senderFactory.create(serverEndpoint);
        this.timer = new Timer("lanviza-recorder");
        this.started = true;
    }

    public void resetStartTime() {
        startTime = System.currentTimeMillis();
    }

    public long getElapsedTime() {
        // Until resetStartTime runs, startTime is 0, so this returns milliseconds since the epoch.
        return System.currentTimeMillis() - startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getToken() {
        return this.token;
    }

    public Transport getSender() {
        return this.sender;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Timer getTimer() {
        return timer;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * The timer cannot be reused after cancel, so it is dropped and getTimer returns null. The
     * next start creates a new one.
     */
    public void stop() {
        started = false;
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
}
