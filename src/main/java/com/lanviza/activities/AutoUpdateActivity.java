package com.lanviza.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.lanviza.LogTags;
import com.lanviza.library.http.HttpClient;
import com.lanviza.network.transport.Transport;
import com.lanviza.update.UpdateDialogs;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.ResponseKeys;

import java.io.File;

/**
 * Downloads the new version named by its intent (appName, newVersion, downloadUrl), showing the
 * download progress, and hands the file to the system installer. A mandatory update
 * (isUpgradeMandatory) asks first, with Install or Exit App. The AutoUpdateManager hears how it
 * goes through the listener it set.
 */
public class AutoUpdateActivity extends Activity {

    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * Static, so it can be set before the activity exists. It stays until replaced and may be
     * null, which every use checks.
     */
    private static AutoUpdateListener listener;

    private ProgressDialog progressDialog;
    private AlertDialog mandatoryDialog;

    public interface InstallFlagsProvider {
        /**
         * The flags of the installer's intent, or null for the default ones.
         */
        Integer getInstallFlags();
    }

    public interface AutoUpdateListener extends InstallFlagsProvider {
        /**
         * The installer was started: the app leaves for it.
         */
        void exitToHome();

        /**
         * The offer is over and the download starts.
         */
        void onDownloadStarted();

        void onDownloadCompleted();

        void onDownloadFailed();
    }

    public static void setListener(AutoUpdateListener updateListener) {
        listener = updateListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A mandatory update downloads only after Install. Exit App calls finishAffinity, closing
        // this activity and the ones below it in the task.
        if (getIntent().getBooleanExtra(ResponseKeys.upgradeMandatoryKey, false)) {
            mandatoryDialog = UpdateDialogs.createMandatoryUpdateDialog(this, new UpdateDialogs.ForcedUpdateCallback() {
                @Override
                public void install() {
                    download();
                }

                @Override
                public void exitApp() {
                    finishAffinity();
                }
            });
            mandatoryDialog.show();
        } else {
            download();
        }
    }

    @Override
    protected void onDestroy() {
        // mandatoryDialog exists only for a mandatory update, and progressDialog only once a
        // download began.
        DialogUtils.dismissQuietly(mandatoryDialog);
        DialogUtils.dismissQuietly(progressDialog);
        super.onDestroy();
    }

    private void download() {
        String downloadUrl = getIntent().getStringExtra(ResponseKeys.downloadUrlKey);
        // The key listener returns true for Back, which consumes it, so Back does not dismiss the
        // progress dialog.
        progressDialog = UpdateDialogs.createDownloadProgressDialog(this,
                getIntent().getStringExtra(ResponseKeys.appNameKey),
                getIntent().getStringExtra(ResponseKeys.newVersionKey),
                (dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        progressDialog.show();
        if (listener != null) {
            listener.onDownloadStarted();
        }

        final Handler main = new Handler(Looper.getMainLooper());
        final File target = new File(getCacheDir(), "update.apk");
        // Progress is posted to the main looper, where the dialog may be changed.
        Transport.download(downloadUrl, target, (read, total) -> main.post(() -> {
            // An unknown total (0 or less) leaves the dialog indeterminate. Values are in KiB: a
            // 5,242,880-byte file gives a max of 5120, which keeps sizes past 2 GiB within int
            // range.
            if (total > 0) {
                progressDialog.setIndeterminate(false);
                progressDialog.setMax((int) (total / 1024));
                progressDialog.setProgress((int) (read / 1024));
            }
        }), new HttpClient() {
            @Override
            public void onSuccess(String path) {
                DialogUtils.dismissQuietly(progressDialog);
                if (listener != null) {
                    listener.onDownloadCompleted();
                }
                // Installs from the path the transport reports for the file it wrote.
                install(new File(path));
            }

            @Override
            public void onFailure(Throwable error, String responseData) {
                Log.w(LogTags.Constants, "Download of the new version failed", error);
                DialogUtils.dismissQuietly(progressDialog);
                if (listener != null) {
                    listener.onDownloadFailed();
                }
                finish();
            }
        });
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), APK_TYPE);
        Integer flags = listener != null ? listener.getInstallFlags() : null;
        // Flags from the listener replace the default entirely. The default starts the installer
        // in a new task and lets it read the file.
        intent.setFlags(flags != null ? flags : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
        // Called only after the installer was started.
        if (listener != null) {
            listener.exitToHome();
        }
        finish();
    }
}
