package com.lanviza.hooks.sensors.recorders;

import com.lanviza.events.EventQueue;
import com.lanviza.model.Event;

import java.util.Map;

/**
 * One measurement the SensorTask takes every second. record() looks at the measurement and
 * queues an event when there is something to report; stop() releases what the recorder holds
 * (listeners) when the session's sensor task stops.
 */
public abstract class Recorder {

    protected final EventQueue queue;

    protected Recorder(EventQueue queue) {
        this.queue = queue;
    }

    public abstract void record();

    public void stop() {
    }

    protected void report(int type, Map<String, ?> data) {
        queue.addEvent(new Event(type, data));
    }
}
