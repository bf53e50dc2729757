package com.lanviza.hooks.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lanviza.core.SessionContext;
import com.lanviza.hooks.Component;
import com.lanviza.settings.Settings;

import org.json.JSONObject;

/**
 * Listens to the device's gyroscope while a session with the gyroscope option runs, keeping the
 * latest reading for GyroscopeRecorder. It also hands the app's context to TouchTracker when a
 * session is starting, before the start request is built.
 */
public class SensorsComponent extends Component {

    /**
     * Static so that GyroscopeRecorder can read it. Volatile because the listener writes it and
     * the sensor task's thread reads it.
     */
    private static volatile float[] gyroscopeReading;

    private final SessionContext sessionContext;
    private SensorManager sensorManager;

    private final SensorEventListener gyroscopeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The framework may reuse SensorEvent objects. Each reading gets its own array, which
            // is never changed afterwards.
            gyroscopeReading = event.values.clone();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public SensorsComponent(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }

    /**
     * The latest gyroscope reading (rotation rates around x, y and z, rad/s), or null when there
     * is none in this session. The array must not be changed.
     */
    public static float[] getGyroscopeReading() {
        return gyroscopeReading;
    }

    @Override
    public void onSessionStarting(Context context) {
        TouchTracker.setContext(context);
    }

    @Override
    public synchronized void onSessionStarted(Context context, JSONObject startResponse) {
        // Stopping first keeps a second start from registering twice. It also means a session
        // without the option has no reading left from the one before.
        stopListening();
        Settings settings = sessionContext.getSettings();
        if (settings == null || !settings.isGyroscopeEnabled()) {
            return;
        }
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = manager != null ? manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) : null;
        if (gyroscope != null) {
            manager.registerListener(gyroscopeListener, gyroscope, SensorManager.SENSOR_DELAY_NORMAL);
            // Set only once registered. stopListening takes a non-null value to mean a listener is
            // registered.
            sensorManager = manager;
        }
    }

    @Override
    public synchronized void onSessionStopped() {
        stopListening();
    }

    private void stopListening() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(gyroscopeListener);
            sensorManager = null;
        }
        // Cleared so that GyroscopeRecorder queues nothing from an earlier session.
        gyroscopeReading = null;
    }
}
