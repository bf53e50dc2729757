package com.lanviza.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.security.MessageDigest;

/**
 * The app's and the device's identity, read from the package manager and the system settings.
 */
public class DeviceInfo {

    private static final String FACEBOOK_APP_ID = "com.facebook.sdk.ApplicationId";

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = info != null ? context.getPackageManager().getApplicationLabel(info) : null;
        // Falls back to the package name when there is no label.
        return label != null ? label.toString() : context.getPackageName();
    }

    /**
     * The installed version code, or 0 when the package cannot be read.
     */
    public static int getVersionCode(Context context) {
        return getVersionCode(context.getPackageManager(), context.getPackageName());
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(PackageManager packageManager, String packageName) {
        // Flags 0: only the basic fields are filled.
        PackageInfo info = packageInfo(packageManager, packageName, 0);
        return info != null ? info.versionCode : 0;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context.getPackageManager(), context.getPackageName(), 0);
        // Null when the package cannot be read.
        return info != null ? info.versionName : null;
    }

    /**
     * The package's info with the given flags, or null when it cannot be read.
     */
    public static PackageInfo packageInfo(PackageManager packageManager, String packageName, int flags) {
        try {
            return packageManager.getPackageInfo(packageName, flags);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The Facebook app id the app names in its manifest's meta-data, or null.
     */
    public static String getFacebookAppId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Null when the manifest has no meta-data or none under that name.
            return info.metaData != null ? info.metaData.getString(FACEBOOK_APP_ID) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        // Can be null; buildDeviceId then returns null.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The SHA-1 of the Android id in hex, so the raw id does not leave the device; null without
     * an Android id.
     */
    public static String buildDeviceId(PackageManager packageManager, String androidId) {
        // No Android id, no device id.
        if (androidId == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(androidId.getBytes("UTF-8"))) {
                // Two lowercase hex digits per byte, e.g. byte -1 gives "ff"; the 20-byte digest
                // gives 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return androidId;
        }
    }

    /**
     * Whether the app's manifest declares the activity.
     */
    public static boolean isActivityDeclared(Context context, Class<? extends Activity> activity) {
        try {
            // Throws NameNotFoundException when the manifest does not declare the activity.
            context.getPackageManager().getActivityInfo(new ComponentName(context, activity), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
