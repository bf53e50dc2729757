package com.lanviza.hooks.sensors.recorders;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanviza.events.EventQueue;
import com.lanviza.network.transport.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the wifi state: whether wifi is on, whether it is connected to a network, and the
 * signal level of that connection (0 to 4, -1 when not connected). Each record queues event 34
 * {"enabled", "connected", "level"} when the state differs from what was queued last.
 * SessionManager creates it only with ACCESS_WIFI_STATE granted.
 */
public class WifiRecorder extends Recorder {

    static final int TYPE = 34;
    /**
     * calculateSignalLevel with 5 levels gives values from 0 to 4.
     */
    private static final int SIGNAL_LEVELS = 5;

    private final WifiManager wifiManager;

    public WifiRecorder(EventQueue queue, NetworkUtils networkUtils) {
        super(queue);
        this.wifiManager = networkUtils != null ? networkUtils.getWifiManager() : null;
    }

    @Override
    public void record() {
        if (wifiManager == null) {
            return;
        }
        boolean enabled = wifiManager.isWifiEnabled();
        // Connection info is only read while wifi is on. Wifi off reports {false, false, -1}.
        WifiInfo info = enabled ? wifiManager.getConnectionInfo() : null;
        // A network id of -1 means no network is associated.
        boolean connected = info != null && info.getNetworkId() != -1;

        Map<String, Object> data = new HashMap<>(3);
        data.put("enabled", enabled);
        data.put("connected", connected);
        // The level is only computed from the RSSI while connected. Otherwise it is -1, so a drop
        // in connection always changes "level".
        data.put("level", connected ? WifiManager.calculateSignalLevel(info.getRssi(), SIGNAL_LEVELS) : -1);
        reportChange(TYPE, data);
    }
}
