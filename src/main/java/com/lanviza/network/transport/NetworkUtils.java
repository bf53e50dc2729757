package com.lanviza.network.transport;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * The device's network state, from the managers of the session that started last. Before init,
 * or without a connectivity manager, the network counts as available and is not monitored.
 */
public class NetworkUtils {

    private static volatile NetworkUtils current = new NetworkUtils(null, null);

    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;

    private NetworkUtils(ConnectivityManager connectivityManager, WifiManager wifiManager) {
        this.connectivityManager = connectivityManager;
        this.wifiManager = wifiManager;
    }

    public static void init(ConnectivityManager connectivityManager, WifiManager wifiManager) {
        current = new NetworkUtils(connectivityManager, wifiManager);
    }

    public static NetworkUtils current() {
        return current;
    }

    public static boolean isMonitoring() {
        return current.connectivityManager != null;
    }

    public static boolean isNetworkAvailable() {
        if (current.connectivityManager == null) {
            return true;
        }
        NetworkInfo info = current.connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }
}
