package com.lanviza.model;

/**
 * The app stayed in the background past the cap, which ends the session. The time is the moment
 * the cap was reached, in seconds from the session start.
 */
public class BackgroundCapEvent extends StatusEvent {
    public BackgroundCapEvent(long seconds) {
        super(6);
        getData().put("seconds", seconds);
    }
}
