package com.lanviza.hooks.sensors.recorders;

import com.lanviza.events.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the screenshot frames of the last second: those sent and those dropped. Each record
 * queues event 31 {"sent", "dropped"} when either count is above 0, then starts a new count.
 */
public class FrameRecorder extends Recorder {

    static final int TYPE = 31;

    private int dropped = 0;
    private int sent = 0;

    public FrameRecorder(EventQueue queue) {
        super(queue);
    }

    /**
     * Synchronized with the read-and-reset in record, so frames added in between are not lost.
     */
    public synchronized void addFrames(int dropped, int sent) {
        this.dropped += dropped;
        this.sent += sent;
    }

    @Override
    public void record() {
        int droppedFrames;
        int sentFrames;
        synchronized (this) {
            droppedFrames = dropped;
            sentFrames = sent;
            dropped = 0;
            sent = 0;
        }
        // Unlike the recorders that report changes, this queues nothing in a second without
        // frames. For example, 3 sent and 1 dropped queue {"sent": 3, "dropped": 1}.
        if (droppedFrames > 0 || sentFrames > 0) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("sent", sentFrames);
            data.put("dropped", droppedFrames);
            report(TYPE, data);
        }
    }
}
