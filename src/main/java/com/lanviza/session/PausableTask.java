package com.lanviza.session;

import com.lanviza.events.EventQueue;
import com.lanviza.model.Event;

import java.util.TimerTask;

/**
 * While paused or stopped, ticks are skipped but the task stays scheduled on its Timer. stop()
 * only sets a flag and never cancels the TimerTask.
 */
class PausableTask extends TimerTask {

    private volatile boolean paused = false;
    private volatile boolean stopped = false;
    private EventQueue sink;

    PausableTask(EventQueue sink) {
        this.sink = sink;
    }

    @Override
    public void run() {
        if (! this.paused && ! this.stopped) {
            sink.addEvent(new Event(0));
            sink.requestFlush();
        }
    }

    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void stop() {
        this.stopped = true;
    }

}
