/*
 * Holds an update offer parsed from a server response, checks that the app can install it, and
 * shows the new-version dialog built by UpdateDialogs. The dialog's buttons call back here through
 * UpdateChoiceCallback. startNativeUpdate launches AutoUpdateActivity with a listener that relays
 * download events to the host, openBrowserUpdate opens the download URL, and onUpdateDeclined
 * gives up. Outcomes and failures reach the host as status constants, and failures and declines
 * also clear the offer through resetState. parseUpdateInfo must run before showUpdateDialog, or
 * noData keeps the dialog from appearing.
 */
package com.lanviza.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.utils.DeviceInfo;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.PermissionUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds pending update info and shows the "new version" dialog.
 * <p/>
 * Yes: starts {@link AutoUpdateActivity}, or opens the download url in the browser
 * when the install permission is missing or the activity can't be launched.
 * No: declines the update.
 */
public class AutoUpdateManager implements UpdateDialogs.UpdateChoiceCallback {

    /**
     * Status codes passed to AutoUpdateHost.reportStatus.
     */
    public static final int ERROR_NO_ACTIVITY = 0;
    public static final int ERROR_PARSE = 1;
    public static final int DECLINED = 2;
    public static final int INSTALLING = 3;
    public static final int STATUS_RESERVED_4 = 4;
    public static final int ERROR_ACTIVITY_MISSING = 5;
    public static final int ERROR_PERMISSION_MISSING = 6;
    public static final int ERROR_URL_MISSING = 7;

    private final AutoUpdateHost listener;
    private String appName;
    private String newVersion;
    private String upgradeUrl;
    private String downloadUrl;
    /**
     * True until parseUpdateInfo succeeds; showUpdateDialog shows nothing while it is set.
     */
    private boolean noData = true;
    /**
     * Set by resetState; nothing in this class sets it back, so after any reset hasPendingUpdate
     * stays false for this manager.
     */
    private boolean cleared = false;
    private AlertDialog dialog;
    /**
     * Created on the first showUpdateDialog call that has an activity; once it exists, later calls
     * use it directly.
     */
    private DialogShower dialogShower;

    public AutoUpdateManager(AutoUpdateHost listener) {
        this.listener = listener;
    }

    /**
     * Forgets the offer and the dialog reference after a failure, a decline or an install start,
     * and marks the manager as cleared.
     */
    private void resetState() {
        dialog = null;
        appName = null;
        newVersion = null;
        upgradeUrl = null;
        noData = true;
        dialogShower = null;
        cleared = true;
    }

    /**
     * Opens the URL in whichever app handles ACTION_VIEW. Returns false without starting anything
     * when the URL is null, and callers then keep their dialog reference.
     */
    public static boolean openUrl(Activity activity, String urlString) {
        if (urlString == null) {
            Log.w(LogTags.Constants, "Cannot download auto update from browser due to missing download url.");
            return false;
        }
        final Uri downloadUrl = Uri.parse(urlString).buildUpon()
                .build();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, downloadUrl));
        return true;
    }

    /**
     * appName, newVersion and upgradeUrl are required, since getString throws for a missing key.
     * downloadUrl is optional, and optString gives an empty string when it is absent. Fields read
     * before a missing key keep their new values.
     */
    public void parseUpdateInfo(JSONObject jsonResponse) {
        try {
            appName = jsonResponse.getString("appName");
            newVersion = jsonResponse.getString("newVersion");
            upgradeUrl = jsonResponse.getString("upgradeUrl");
            downloadUrl = jsonResponse.optString("downloadUrl");
            noData = false;
        } catch (JSONException e) {
            noData = true;
            Log.d(LogTags.Constants, "Fail to update, can parse data", e);
            listener.reportStatus(ERROR_PARSE);
        }
    }

    public String getUpgradeUrl() {
        return upgradeUrl;
    }

    /**
     * Checks the pending update data and shows the "new version" dialog on the given activity.
     * Reports an error status and clears the state when a check fails.
     *
     * @param requestingActivity
     *          activity to show the dialog
     * @param inBackground
     *          whether the app is in the background: then a missing activity is not an error,
     *          and no dialog is shown
     */
    public void showUpdateDialog(final Activity requestingActivity, boolean inBackground) {
        // Once a shower exists, later calls go straight to it and skip every check below.
        if (dialogShower != null) {
            dialogShower.show(requestingActivity, inBackground);
            return;
        }

        if (requestingActivity != null) {
            // Builds a new dialog on each call and shows it only in the foreground, on a
            // non-finishing activity that is not AutoUpdateActivity; errors from show are
            // swallowed.
            dialogShower = new DialogShower() {
                @Override
                public void show(Activity activity, boolean inBackground) {
                    // In the background, nothing is shown.
                    if (!inBackground && activity != null) {
                        dialog = UpdateDialogs.createUpdateAvailableDialog(activity, newVersion, AutoUpdateManager.this);

                        if (!activity.isFinishing()
                            && !(activity instanceof AutoUpdateActivity)) {
                            try {
                                dialog.show();
                            } catch (Throwable t) {
                            }
                        }
                    }
                }
            };
        }

        if (noData) {
            // nothing to update
            dialogShower = null;
            // The shower made just above is discarded as well, so the next call runs the checks
            // again.
            return;
        }

        // no activity to show the dialog on
        if ((requestingActivity == null && !inBackground)) {
            // Only the foreground case fails here; in the background a null activity passes on and
            // the activity checks below are skipped.
            Log.d(LogTags.Constants, "Fail to update, there is no Activity to show the 'New version is ready' Dialog");
            resetState();
            listener.reportStatus(ERROR_NO_ACTIVITY);
            return;
        }

        // if there is an activity and permission not declared...
        if (requestingActivity != null && !PermissionUtils.hasInstallPermission(requestingActivity)) {
            Log.w(LogTags.Constants,
                    "android.permission.REQUEST_INSTALL_PACKAGES is not listed in your Manifest," +
                            " AutoUpdate will not be available." +
                            " Please add <uses-permission android:name=\"android.permission.REQUEST_INSTALL_PACKAGES\"/>");
            resetState();
            listener.reportStatus(ERROR_PERMISSION_MISSING);
            return;
        }

        // if there is an activity and activity not declared...
        if (requestingActivity != null && !DeviceInfo.isActivityDeclared(requestingActivity, AutoUpdateActivity.class)) {
            Log.w(LogTags.Constants,
                    "AutoUpdateActivity is not listed in your Manifest," +
                            " AutoUpdate will not be available." +
                            " Please add <activity android:name=\"com.lanviza.activities.AutoUpdateActivity\"/>");
            resetState();
            listener.reportStatus(ERROR_ACTIVITY_MISSING);
            return;
        }

        // An absent downloadUrl is stored as empty, so it fails here even when no activity was
        // given and the app is in the background.
        if (TextUtils.isEmpty(downloadUrl)) {
            Log.w(LogTags.Constants, "Auto update download url is empty");
            resetState();
            listener.reportStatus(ERROR_URL_MISSING);
            return;
        }

        // In the background and with a null activity, passing every check still shows nothing.
        if (requestingActivity != null && dialogShower != null) {
            dialogShower.show(requestingActivity, inBackground);
        }
    }

    /**
     * Dismisses the dialog only if it is on screen, and forgets it either way.
     */
    public void dismissDialog() {
        if (dialog == null) {
            return;
        }
        if (dialog.isShowing()) {
            DialogUtils.dismissQuietly(dialog);
        }
        dialog = null;
    }

    /**
     * True once an offer has been parsed and no reset has happened since.
     */
    public boolean hasPendingUpdate() {
        return !cleared && appName != null;
    }

    /**
     * Yes with install permission: gives AutoUpdateActivity a listener through a static setter,
     * then starts it in a new task with the offer as extras. If the activity cannot be found,
     * startActivity throws ActivityNotFoundException to the caller; the listener has already been
     * set by then.
     */
    @Override
    public void startNativeUpdate(Activity activity) {
        if(activity == null || activity.isFinishing()){
            Log.d(LogTags.Constants, "Fail to update, there is no Activity");
            resetState();
            listener.reportStatus(ERROR_NO_ACTIVITY);
            return;
        }

        AutoUpdateActivity.setListener(new UpdateActivityListener(this, activity, listener));
        Intent i = new Intent(activity, AutoUpdateActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("appName", appName);
        i.putExtra("newVersion", newVersion);
        i.putExtra("upgradeUrl", upgradeUrl);
        i.putExtra("downloadUrl", downloadUrl);
        i.putExtra("isUpgradeMandatory", false);
        activity.startActivity(i);
        dialog = null;
    }

    /**
     * Browser path, used after Yes without install permission, after a failed native launch, or
     * after a failed download. The dialog reference is dropped only if a URL was opened.
     */
    @Override
    public void openBrowserUpdate(Activity activity) {
        if(activity == null || activity.isFinishing()){
            Log.d(LogTags.Constants, "Fail to update, there is no Activity");
            resetState();
            listener.reportStatus(ERROR_NO_ACTIVITY);
            return;
        }

        if (openUrl(activity, downloadUrl)) {
            dialog = null;
        }
    }

    /**
     * No: drops the offer and reports DECLINED.
     */
    @Override
    public void onUpdateDeclined() {
        resetState();
        listener.reportStatus(DECLINED);
    }

    public String getNewVersion() {
        return newVersion;
    }

    /**
     * Defers showing until an activity is at hand; see showUpdateDialog.
     */
    private interface DialogShower {
        void show(Activity activity, boolean inBackground);
    }

    /**
     * Handed to AutoUpdateActivity through a static setter. It holds the manager, activity and
     * host weakly so it keeps none of them alive, and each callback does nothing once its target
     * is gone.
     */
    private static class UpdateActivityListener implements AutoUpdateActivity.AutoUpdateListener {

        WeakReference<AutoUpdateManager> manager;
        WeakReference<Activity> activityRef;
        WeakReference<AutoUpdateActivity.InstallFlagsProvider> hostRef;

        public UpdateActivityListener(AutoUpdateManager manager, Activity activity, AutoUpdateActivity.InstallFlagsProvider host) {
            this.manager = new WeakReference<>(manager);
            this.activityRef = new WeakReference<>(activity);
            this.hostRef = new WeakReference<>(host);
        }

        /**
         * Install has started: drops the offer and reports INSTALLING.
         */
        @Override
        public void exitToHome() {
            if (manager.get() == null) return;
            manager.get().resetState();
            manager.get().listener.reportStatus(INSTALLING);
        }

        @Override
        public void onDownloadStarted() {
            if (manager.get() == null) return;
            manager.get().listener.onDownloadStarted();
        }

        @Override
        public void onDownloadCompleted() {
            if (manager.get() == null) return;
            manager.get().listener.onDownloadCompleted();
        }

        /**
         * A failed download falls back to the browser while the activity still exists.
         */
        @Override
        public void onDownloadFailed() {
            if (manager.get() == null || activityRef.get() == null) return;
            manager.get().openBrowserUpdate(activityRef.get());
        }

        /**
         * Install flags come from the host; null once the host is gone.
         */
        @Override
        public Integer getInstallFlags() {
            if (hostRef.get() == null) return null;
            return hostRef.get().getInstallFlags();
        }

    }

    /**
     * Implemented on the app side: receives status codes and download events, and supplies install
     * flags.
     */
    public interface AutoUpdateHost extends AutoUpdateActivity.InstallFlagsProvider {
        void reportStatus(int status);

        void onDownloadStarted();

        void onDownloadCompleted();
    }
}
