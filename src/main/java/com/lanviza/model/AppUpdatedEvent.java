package com.lanviza.model;

/**
 * The first session after the app was updated to another version.
 */
public class AppUpdatedEvent extends StatusEvent {
    public AppUpdatedEvent() {
        super(14);
    }
}
