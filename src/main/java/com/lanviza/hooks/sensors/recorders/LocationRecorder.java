package com.lanviza.hooks.sensors.recorders;

import android.location.Location;
import android.location.LocationManager;

import com.lanviza.events.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the location the app hands in (SessionManager.onLocationChanged); it never asks the
 * device for one itself. record() queues event 38 {"latitude", "longitude", "accuracy" (m, when
 * known)} when a location was handed in and it differs from the one queued last.
 */
public class LocationRecorder extends Recorder {

    static final int TYPE = 38;

    /**
     * Guarded by this: the app calls setLocation on its own thread, and record runs on the timer
     * thread.
     */
    private Location location;

    /**
     * @param locationManager not read: locations come only from the app
     */
    public LocationRecorder(EventQueue queue, LocationManager locationManager) {
        super(queue);
    }

    public synchronized void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public synchronized void record() {
        // Nothing is queued until the app hands in a location, or after it hands in null.
        if (location == null) {
            return;
        }
        Map<String, Object> data = new HashMap<>(3);
        data.put("latitude", location.getLatitude());
        data.put("longitude", location.getLongitude());
        // "accuracy" is left out when unknown, so gaining or losing an accuracy counts as a
        // change.
        if (location.hasAccuracy()) {
            data.put("accuracy", location.getAccuracy());
        }
        // The maps are compared by value, so a new Location with the same coordinates and accuracy
        // queues nothing.
        reportChange(TYPE, data);
    }
}
