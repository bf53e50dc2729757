package com.lanviza.modules.audio;

import android.util.Base64;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.core.SessionContext;
import com.lanviza.library.http.HttpClient;
import com.lanviza.library.http.RequestParams;
import com.lanviza.network.transport.Transport;
import com.lanviza.session.Session;
import com.lanviza.utils.Encryptor;

import java.io.ByteArrayOutputStream;

/**
 * Collects the session's audio and sends it in batches of about 5 seconds with the session's
 * Transport (sendAudio). A batch holds contiguous samples of one sample rate: a sample at another
 * rate, or one that does not follow on in time (more than 500 ms off), sends the batch before it.
 * Each request has sessionToken, timestamp (seconds from the session start to the batch's first
 * sample), sampleRate and samples (Base64 of little-endian 16-bit PCM); with an encryptor set the
 * PCM bytes are encrypted first and "encrypted" is "1". A batch ready while no session runs is
 * dropped. The newest recorder is the current one, which AudioRecording feeds.
 */
public class AudioRecorder {

    private static final int BATCH_SECONDS = 5;
    private static final long MAX_GAP_MILLIS = 500;

    private static volatile AudioRecorder current;

    private final SessionContext sessionContext;
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    private int batchRate = 0;
    private long batchStart = 0;
    private long batchSamples = 0;

    public AudioRecorder(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
        current = this;
    }

    /**
     * The recorder of the session that began last, or null before any.
     */
    public static AudioRecorder current() {
        return current;
    }

    public synchronized void addSample(AudioSample sample) {
        short[] samples = sample.getSamples();
        if (samples == null || samples.length == 0 || sample.getSampleRate() <= 0) {
            return;
        }
        if (batchSamples > 0) {
            long expected = batchStart + batchSamples * 1000 / batchRate;
            if (sample.getSampleRate() != batchRate || Math.abs(sample.getTimeMillis() - expected) > MAX_GAP_MILLIS) {
                flush();
            }
        }
        if (batchSamples == 0) {
            batchRate = sample.getSampleRate();
            batchStart = sample.getTimeMillis();
        }
        for (short value : samples) {
            pcm.write(value & 0xff);
            pcm.write((value >> 8) & 0xff);
        }
        batchSamples += samples.length;
        if (batchSamples >= (long) batchRate * BATCH_SECONDS) {
            flush();
        }
    }

    /**
     * Sends what has been collected, if anything.
     */
    public synchronized void flush() {
        if (batchSamples == 0) {
            return;
        }
        byte[] bytes = pcm.toByteArray();
        pcm.reset();
        batchSamples = 0;

        Session session = sessionContext.getSession();
        Transport sender = session != null ? session.getSender() : null;
        if (sender == null || !sessionContext.isSessionRunning()) {
            Log.d(LogTags.Constants, "No running session, dropping " + bytes.length + " bytes of audio");
            return;
        }

        RequestParams params = new RequestParams();
        params.put("sessionToken", session.getToken());
        params.put("timestamp", String.valueOf((batchStart - sessionContext.getSessionStartTime()) / 1000.0));
        params.put("sampleRate", String.valueOf(batchRate));
        Encryptor encryptor = sessionContext.getEncryptor();
        if (encryptor != null) {
            bytes = encryptor.encrypt(bytes);
            params.put("encrypted", "1");
        }
        params.put("samples", Base64.encodeToString(bytes, Base64.NO_WRAP));

        sender.sendAudio(params, new HttpClient() {
            @Override
            public void onFailure(Throwable error, String responseData) {
                Log.d(LogTags.Constants, "Could not send audio: " + error);
            }
        });
    }
}
