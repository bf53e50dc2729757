package com.lanviza.session;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Looks up each platform service once, at construction. A field holds whatever getSystemService
 * returned, so it can be null where the device lacks that service.
 */
class SystemServices {

    final PackageManager packageManager;
    final ActivityManager activityManager;
    final TelephonyManager telephonyManager;
    final SensorManager sensorManager;
    final LocationManager locationManager;
    final WifiManager wifiManager;
    final ConnectivityManager connectivityManager;

    SystemServices(Context context) {
        packageManager = context.getPackageManager();
        activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
