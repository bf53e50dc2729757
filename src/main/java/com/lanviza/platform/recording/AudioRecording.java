package com.lanviza.platform.recording;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanviza.LogTags;
import com.lanviza.modules.audio.AudioRecorder;
import com.lanviza.modules.audio.AudioSample;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Records the microphone while an activity is resumed, when the app holds RECORD_AUDIO: 16 kHz
 * mono 16-bit PCM, read on a thread of its own in pieces of 100 ms that go to the current
 * AudioRecorder. While it records, a small red dot with the given view id sits in the
 * activity's top right corner (SessionManager makes that id a secure view, so screenshots mask
 * it). stopAll, which SessionManager calls when an activity pauses and when the session stops,
 * ends every recording, removes the dots and sends what the recorder collected.
 */
public class AudioRecording {

    private static final int SAMPLE_RATE = 16000;
    private static final int CHUNK_SAMPLES = SAMPLE_RATE / 10;
    private static final int DOT_SIZE_DP = 10;
    private static final int DOT_MARGIN_DP = 6;

    private static final List<AudioRecording> active = new ArrayList<>();
    // counts stopAll calls, so a PendingRecord prepared before the last one is void
    private static int generation = 0;

    private final Activity activity;
    private final int id;
    private final AudioRecord audioRecord;
    private volatile boolean running = true;
    private View indicator;

    private AudioRecording(Activity activity, int id, AudioRecord audioRecord) {
        this.activity = activity;
        this.id = id;
        this.audioRecord = audioRecord;
    }

    /**
     * Starts recording for the activity, unless the app lacks RECORD_AUDIO or the microphone
     * cannot be opened.
     */
    public static void start(Activity activity, int id) {
        if (activity == null || activity.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        AudioRecord record;
        try {
            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // room for one second of audio
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBuffer, SAMPLE_RATE * 2));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                Log.d(LogTags.Constants, "Microphone could not be opened");
                return;
            }
            record.startRecording();
        } catch (RuntimeException e) {
            Log.d(LogTags.Constants, "Microphone could not be opened", e);
            return;
        }

        AudioRecording recording = new AudioRecording(activity, id, record);
        synchronized (active) {
            active.add(recording);
        }
        recording.showIndicator();
        recording.startReading();
    }

    /**
     * Remembers the activity and id, to start recording later if the activity has not paused
     * (no stopAll came) by then.
     */
    public static PendingRecord prepare(Activity activity, int id) {
        synchronized (active) {
            return new PendingRecord(activity, id, generation);
        }
    }

    public static void stopAll() {
        List<AudioRecording> stopping;
        synchronized (active) {
            generation++;
            stopping = new ArrayList<>(active);
            active.clear();
        }
        for (AudioRecording recording : stopping) {
            recording.running = false;
            recording.hideIndicator();
        }
        AudioRecorder recorder = AudioRecorder.current();
        if (recorder != null) {
            recorder.flush();
        }
    }

    private void startReading() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, "lanviza-audio");
        thread.setDaemon(true);
        thread.start();
    }

    private void read() {
        short[] buffer = new short[CHUNK_SAMPLES];
        long chunkMillis = CHUNK_SAMPLES * 1000L / SAMPLE_RATE;
        try {
            while (running) {
                long before = SystemClock.elapsedRealtime();
                int count = audioRecord.read(buffer, 0, buffer.length);
                if (count < 0) {
                    Log.d(LogTags.Constants, "Microphone read failed: " + count);
                    break;
                }
                AudioRecorder recorder = AudioRecorder.current();
                if (count > 0 && running && recorder != null) {
                    long start = System.currentTimeMillis() - count * 1000L / SAMPLE_RATE;
                    recorder.addSample(new AudioSample(Arrays.copyOf(buffer, count), SAMPLE_RATE, start));
                }
                // a read that comes back at once (no microphone behind it) is paced to real time
                if (SystemClock.elapsedRealtime() - before < chunkMillis / 2) {
                    Thread.sleep(chunkMillis);
                }
            }
        } catch (InterruptedException ignored) {
        } finally {
            try {
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
            }
            audioRecord.release();
        }
    }

    private void showIndicator() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }
                int size = dp(DOT_SIZE_DP);
                int margin = dp(DOT_MARGIN_DP);
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(Color.RED);

                View view = new View(activity);
                view.setId(id);
                view.setBackground(dot);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END);
                params.setMargins(margin, margin, margin, margin);
                activity.addContentView(view, params);
                indicator = view;
            }
        });
    }

    private void hideIndicator() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                View view = indicator;
                indicator = null;
                if (view != null && view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        });
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics()));
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * An activity and indicator id kept until audio recording is enabled. It holds the activity
     * weakly.
     */
    public static class PendingRecord {

        private final WeakReference<Activity> activity;
        private final int id;
        private final int generation;

        PendingRecord(Activity activity, int id, int generation) {
            this.activity = new WeakReference<>(activity);
            this.id = id;
            this.generation = generation;
        }

        /**
         * Starts recording, unless the activity has paused since (stopAll was called), finished
         * or gone.
         */
        public void start() {
            Activity target = activity.get();
            synchronized (active) {
                if (target == null || target.isFinishing() || generation != AudioRecording.generation) {
                    return;
                }
            }
            AudioRecording.start(target, id);
        }
    }
}
