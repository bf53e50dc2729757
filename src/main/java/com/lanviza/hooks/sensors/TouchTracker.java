package com.lanviza.hooks.sensors;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanviza.utils.DeviceInfo;

import java.util.Set;
import java.util.TreeSet;

/**
 * Tells the start request which permissions the app holds: the permissions its manifest requests
 * that are granted now, install-time and runtime alike. The app's context comes from
 * SensorsComponent when a session is starting.
 */
public class TouchTracker {

    private static volatile Context appContext;

    static void setContext(Context context) {
        // The application context is kept rather than the one passed in, so an Activity is not
        // held past its life.
        appContext = context.getApplicationContext();
    }

    /**
     * The granted permission names, sorted, or null while no session has given the app's context.
     */
    public Set<String> getIds() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        // A TreeSet keeps the names sorted. With nothing granted, this returns an empty set, which
        // is not the same as null.
        Set<String> granted = new TreeSet<>();
        // GET_PERMISSIONS fills requestedPermissions. It is null when the manifest requests none.
        PackageInfo info = DeviceInfo.packageInfo(context.getPackageManager(), context.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        if (info != null && info.requestedPermissions != null) {
            for (String permission : info.requestedPermissions) {
                // Requested permissions that are not granted, such as runtime ones the user
                // denied, are left out.
                if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permission);
                }
            }
        }
        return granted;
    }
}
