package com.lanviza.hooks.crash;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanviza.hooks.Component;
import com.lanviza.utils.DeviceInfo;

import org.json.JSONObject;

/**
 * What the start request says of the app's install (first session, install time), and whether
 * the library can run at all.
 */
public class EnvironmentChecker extends Component {

    private static final String PREFS_NAME = "lanviza.install";
    private static final String SESSION_STARTED = "sessionStarted";

    /**
     * Android 4.0 (API 14) or later, with the INTERNET permission granted.
     */
    public boolean isSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True until the server accepted a session of this install.
     */
    public boolean isFirstSession(Context context) {
        // With the flag never written, as on a fresh install or after the app's data was cleared,
        // this is a first session.
        return !context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(SESSION_STARTED, false);
    }

    /**
     * When the app was first installed, in milliseconds since the epoch, or 0 when unknown.
     */
    public long getInstallTime(Context context) {
        PackageInfo info = DeviceInfo.packageInfo(context.getPackageManager(), context.getPackageName(), 0);
        // Missing package info gives 0, the value for unknown.
        return info != null ? info.firstInstallTime : 0;
    }

    @Override
    public void onSessionStarted(Context context, JSONObject startResponse) {
        // apply writes to disk later, but the in-memory value changes at once, so isFirstSession
        // turns false right away in this process.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(SESSION_STARTED, true).apply();
    }
}
