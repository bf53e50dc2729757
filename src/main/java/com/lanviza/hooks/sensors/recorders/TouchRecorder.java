package com.lanviza.hooks.sensors.recorders;

import com.lanviza.core.SessionContext;
import com.lanviza.events.EventQueue;
import com.lanviza.utils.ViewTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the touches the session recorded: ViewTracker counts each touch it queues (ACTION_DOWN
 * or ACTION_POINTER_DOWN). Each record queues event 35 {"count"} with the touches since the
 * record before (since the recorder's creation for the first), when there are any.
 */
public class TouchRecorder extends Recorder {

    static final int TYPE = 35;

    /**
     * Starts from ViewTracker's total at creation, so touches before this recorder are not
     * counted.
     */
    private int counted = ViewTracker.touchCount();

    /**
     * @param sessionContext not read: ViewTracker counts the touches
     */
    public TouchRecorder(EventQueue queue, SessionContext sessionContext) {
        super(queue);
    }

    @Override
    public void record() {
        int total = ViewTracker.touchCount();
        // The difference of two running totals. For example, a total of 42 then 45 gives a count
        // of 3.
        int count = total - counted;
        counted = total;
        // A second without touches queues nothing.
        if (count > 0) {
            Map<String, Object> data = new HashMap<>(1);
            data.put("count", count);
            report(TYPE, data);
        }
    }
}
