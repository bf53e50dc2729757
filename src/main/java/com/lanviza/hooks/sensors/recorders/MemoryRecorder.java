package com.lanviza.hooks.sensors.recorders;

import android.os.Debug;

import com.lanviza.events.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the app's memory in kilobytes: the Java heap in use, the most the Java heap may grow
 * to, and the native heap in use. Each record queues event 36 {"used", "max", "native"} when
 * any of them differs from what was queued last.
 */
public class MemoryRecorder extends Recorder {

    static final int TYPE = 36;

    public MemoryRecorder(EventQueue queue) {
        super(queue);
    }

    @Override
    public void record() {
        Runtime runtime = Runtime.getRuntime();
        Map<String, Object> data = new HashMap<>(3);
        // Integer division truncates. For example, 10,240,500 bytes gives 10000 KB, so changes
        // within the same kilobyte queue nothing.
        data.put("used", (runtime.totalMemory() - runtime.freeMemory()) / 1024);
        data.put("max", runtime.maxMemory() / 1024);
        data.put("native", Debug.getNativeHeapAllocatedSize() / 1024);
        reportChange(TYPE, data);
    }
}
