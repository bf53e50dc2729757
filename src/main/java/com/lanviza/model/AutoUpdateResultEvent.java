package com.lanviza.model;

/**
 * How an offered update ended (AutoUpdateManager's status codes), queued when the session
 * restarts without the update.
 */
public class AutoUpdateResultEvent extends StatusEvent {
    public AutoUpdateResultEvent(int result) {
        super(17);
        getData().put("result", result);
    }
}
