package com.lanviza.hooks.sensors.recorders;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanviza.events.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the active data network: whether one is connected and its type
 * (ConnectivityManager.TYPE_*, -1 when there is none). Each record queues event 37
 * {"connected", "type"} when the state differs from what was queued last.
 */
public class NetworkRecorder extends Recorder {

    static final int TYPE = 37;

    private final ConnectivityManager connectivityManager;

    public NetworkRecorder(EventQueue queue, ConnectivityManager connectivityManager) {
        super(queue);
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void record() {
        // Without a ConnectivityManager, nothing is ever queued.
        if (connectivityManager == null) {
            return;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        Map<String, Object> data = new HashMap<>(2);
        // With no active network, this reports {false, -1}. A network that is present but not
        // connected reports false with its type.
        data.put("connected", info != null && info.isConnected());
        data.put("type", info != null ? info.getType() : -1);
        // The first record always queues. After that, only a change in either value does.
        reportChange(TYPE, data);
    }
}
