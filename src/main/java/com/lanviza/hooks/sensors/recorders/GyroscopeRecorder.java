package com.lanviza.hooks.sensors.recorders;

import com.lanviza.events.EventQueue;
import com.lanviza.hooks.sensors.SensorsComponent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports the gyroscope's latest reading, which SensorsComponent keeps. Each record queues event
 * 30 {"x", "y", "z"} (rotation rates around each axis, rad/s) when there is a reading and it
 * differs from the one queued last.
 */
public class GyroscopeRecorder extends Recorder {

    static final int TYPE = 30;

    /**
     * Only touched in record, on the sensor task's thread.
     */
    private float[] last;

    public GyroscopeRecorder(EventQueue queue) {
        super(queue);
    }

    @Override
    public void record() {
        float[] reading = SensorsComponent.getGyroscopeReading();
        // Each reading is a new array, so the arrays are compared by content. An unchanged reading
        // queues nothing.
        if (reading == null || Arrays.equals(reading, last)) {
            return;
        }
        // Kept without a copy: SensorsComponent replaces the array and never changes it.
        last = reading;
        Map<String, Object> data = new HashMap<>(3);
        data.put("x", reading[0]);
        data.put("y", reading[1]);
        data.put("z", reading[2]);
        report(TYPE, data);
    }
}
