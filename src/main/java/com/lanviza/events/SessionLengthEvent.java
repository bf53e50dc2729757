package com.lanviza.events;

import com.lanviza.model.StatusEvent;

/**
 * The session reached the maximum length the server allows, in seconds.
 */
public class SessionLengthEvent extends StatusEvent {
    public SessionLengthEvent(long maxSessionLengthSeconds) {
        super(7);
        // The limit goes under "seconds", as it was given.
        getData().put("seconds", maxSessionLengthSeconds);
    }
}
