package com.lanviza.hooks.sensors.recorders;

import android.view.MotionEvent;

import com.lanviza.core.SessionContext;
import com.lanviza.events.EventQueue;
import com.lanviza.model.Event;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Counts the touches the session recorded. ViewTracker queues every touch as event 3 with "t" 0
 * and the MotionEvent action as "act"; a touch is one whose action is ACTION_DOWN or
 * ACTION_POINTER_DOWN. Each record looks through the events waiting in the session's queue,
 * counts the touches it has not counted before, and queues event 35 {"count"} when there are
 * any. A touch that the queue's uploader took out before the next record is not counted.
 */
public class TouchRecorder extends Recorder {

    static final int TYPE = 35;
    private static final int TOUCH_EVENT_TYPE = 3;
    private static final int TOUCH_KIND = 0;

    private final SessionContext sessionContext;
    // events already counted; weak, so events the queue has sent can go
    private final Set<Event> counted = Collections.newSetFromMap(new WeakHashMap<Event, Boolean>());

    public TouchRecorder(EventQueue queue, SessionContext sessionContext) {
        super(queue);
        this.sessionContext = sessionContext;
    }

    @Override
    public void record() {
        EventQueue sessionQueue = sessionContext.getEventQueue();
        if (sessionQueue == null) {
            return;
        }
        int count = 0;
        for (Event event : sessionQueue.getEvents().toArray(new Event[0])) {
            if (isTouch(event) && counted.add(event)) {
                count++;
            }
        }
        if (count > 0) {
            Map<String, Object> data = new HashMap<>(1);
            data.put("count", count);
            report(TYPE, data);
        }
    }

    private static boolean isTouch(Event event) {
        if (event.getType() != TOUCH_EVENT_TYPE) {
            return false;
        }
        Object kind = event.getData().get("t");
        Object action = event.getData().get("act");
        if (!(kind instanceof Integer) || (Integer) kind != TOUCH_KIND || !(action instanceof Integer)) {
            return false;
        }
        int masked = (Integer) action & MotionEvent.ACTION_MASK;
        return masked == MotionEvent.ACTION_DOWN || masked == MotionEvent.ACTION_POINTER_DOWN;
    }
}
