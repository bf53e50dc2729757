package com.lanviza.feedback;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer and reports a shake: an acceleration of more than 2.7 g, at most
 * once in half a second.
 */
public class ShakeDetector implements SensorEventListener {

    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
    private static final long MIN_MILLIS_BETWEEN_SHAKES = 500;

    private OnShakeListener listener;
    private long lastShakeMillis = 0;

    public interface OnShakeListener {
        void onShake();
    }

    public void setOnShakeListener(OnShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Fewer than three values cannot give x, y and z. With no listener there is nothing to
        // report.
        if (listener == null || event.values.length < 3) {
            return;
        }
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        // This includes gravity, so a device at rest reads about 1 g. Readings of 0, 9.81 and 24.5
        // m/s² give about 2.69 g, just under the threshold.
        double gForce = Math.sqrt(x * x + y * y + z * z);
        if (gForce <= SHAKE_THRESHOLD_GRAVITY) {
            return;
        }
        long now = System.currentTimeMillis();
        // Peaks within 500 ms of the last reported shake are dropped and do not move the window.
        if (now - lastShakeMillis < MIN_MILLIS_BETWEEN_SHAKES) {
            return;
        }
        lastShakeMillis = now;
        listener.onShake();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
