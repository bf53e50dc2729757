package com.lanviza.model;

import java.util.Collections;

/**
 * A status of the library itself (event 16): the status code says which.
 */
public class StatusEvent extends Event {
    public StatusEvent(int status) {
        super(16, Collections.singletonMap("type", status));
    }
}
