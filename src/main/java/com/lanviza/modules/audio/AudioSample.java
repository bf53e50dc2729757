package com.lanviza.modules.audio;

/**
 * A piece of mono audio an app hands to the session (SessionManager.addAudioSample): 16-bit PCM
 * samples, their sample rate, and the time the first sample was taken.
 */
public class AudioSample {

    private final short[] samples;
    private final int sampleRate;
    private final long timeMillis;

    /**
     * @param samples    16-bit PCM samples, one channel
     * @param sampleRate samples per second
     * @param timeMillis when the first sample was taken, in milliseconds since the epoch
     */
    public AudioSample(short[] samples, int sampleRate, long timeMillis) {
        this.samples = samples;
        this.sampleRate = sampleRate;
        this.timeMillis = timeMillis;
    }

    public short[] getSamples() {
        return samples;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public long getTimeMillis() {
        return timeMillis;
    }
}
