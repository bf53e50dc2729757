package com.lanviza.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PermissionUtils {

    /**
     * Whether the app's manifest asks for REQUEST_INSTALL_PACKAGES, which installing a downloaded
     * update needs.
     */
    public static boolean hasInstallPermission(Activity activity) {
        // Without GET_PERMISSIONS, requestedPermissions is not filled.
        PackageInfo info = DeviceInfo.packageInfo(activity.getPackageManager(),
                activity.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Also null when the manifest requests no permissions.
        if (info == null || info.requestedPermissions == null) {
            return false;
        }
        // Only the declaration is checked, not whether the user allowed installs.
        for (String permission : info.requestedPermissions) {
            if (Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(permission)) {
                return true;
            }
        }
        return false;
    }
}
