package com.lanviza.hooks.sensors.recorders;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lanviza.events.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Listens to the proximity sensor from its creation until stop. Each record queues event 32
 * {"distance" (cm), "near"} when the sensor gave a distance that differs from the one queued
 * last. "near" is true when the distance is below the sensor's maximum range. Without a
 * proximity sensor nothing is queued.
 */
public class ProximityRecorder extends Recorder {

    static final int TYPE = 32;

    private final SensorManager sensorManager;
    private final Sensor sensor;
    /**
     * Volatile because the sensor listener writes it and the sensor task's thread reads it.
     * lastDistance is only touched in record.
     */
    private volatile Float distance;
    private Float lastDistance;

    private final SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[0] is the distance in centimetres.
            distance = event.values[0];
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public ProximityRecorder(EventQueue queue, SensorManager sensorManager) {
        super(queue);
        this.sensorManager = sensorManager;
        // With no SensorManager or no proximity sensor, no listener is registered and distance
        // stays null. record then never reaches sensor.getMaximumRange().
        this.sensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) : null;
        if (sensor != null) {
            sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void record() {
        Float current = distance;
        // Float.equals compares values. The first reading is always queued.
        if (current == null || current.equals(lastDistance)) {
            return;
        }
        lastDistance = current;
        Map<String, Object> data = new HashMap<>(2);
        data.put("distance", current);
        // For example, with a maximum range of 5 cm, a reading of 0 gives near true and 5 gives
        // false.
        data.put("near", current < sensor.getMaximumRange());
        report(TYPE, data);
    }

    @Override
    public void stop() {
        // Unregisters only when the constructor registered.
        if (sensor != null) {
            sensorManager.unregisterListener(listener);
        }
    }
}
