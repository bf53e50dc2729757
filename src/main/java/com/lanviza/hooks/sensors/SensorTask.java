package com.lanviza.hooks.sensors;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.hooks.sensors.recorders.Recorder;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The session's once-a-second measurement: each run makes every recorder record once, in the
 * order they were added. While paused or after stop a run does nothing, but the task stays
 * scheduled. A recorder that throws does not keep the others from recording.
 */
public class SensorTask extends TimerTask {

    /**
     * Recorders can be added while run iterates on the timer thread, without a
     * ConcurrentModificationException.
     */
    private final List<Recorder> recorders = new CopyOnWriteArrayList<>();
    private volatile boolean paused = false;
    private volatile boolean stopped = false;

    public void addRecorder(Recorder recorder) {
        recorders.add(recorder);
    }

    @Override
    public void run() {
        // The task stays scheduled, so resume takes effect at the next run.
        if (paused || stopped) {
            return;
        }
        for (Recorder recorder : recorders) {
            try {
                recorder.record();
            } catch (Throwable t) {
                Log.d(LogTags.Constants, "Recorder " + recorder.getClass().getSimpleName() + " failed", t);
            }
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isRunning() {
        return !paused && !stopped;
    }

    /**
     * Ends recording for good and lets each recorder release its listeners.
     */
    public void stop() {
        // Set before the recorders stop, so every later run does nothing.
        stopped = true;
        for (Recorder recorder : recorders) {
            try {
                recorder.stop();
            } catch (Throwable t) {
                Log.d(LogTags.Constants, "Recorder " + recorder.getClass().getSimpleName() + " did not stop", t);
            }
        }
    }
}
