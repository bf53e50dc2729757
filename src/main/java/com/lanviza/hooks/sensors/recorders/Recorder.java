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
    /**
     * The data last queued through reportChange. record and reportChange use it only on the sensor
     * task's thread.
     */
    private Map<String, ?> last;

    protected Recorder(EventQueue queue) {
        this.queue = queue;
    }

    public abstract void record();

    public void stop() {
    }

    /**
     * Reporting needs a non-null queue.
     */
    protected void report(int type, Map<String, ?> data) {
        queue.addEvent(new Event(type, data));
    }

    /**
     * Queues the event only when its data differs from what this recorder queued last.
     */
    protected void reportChange(int type, Map<String, ?> data) {
        // Map.equals compares entries, so a new map with equal values is no change. The first call
        // always queues, because last starts null.
        if (!data.equals(last)) {
            // The caller's map is kept as is. Recorders build a new map on every record and do not
            // change it afterwards.
            last = data;
            report(type, data);
        }
    }
}
