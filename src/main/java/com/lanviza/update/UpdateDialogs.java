/*
 * Builds the dialogs of the auto-update flow: a download progress dialog, the optional new-version
 * offer and the mandatory-update dialog. The offer routes its buttons to an UpdateChoiceCallback
 * and picks the native or browser path by install permission. The mandatory dialog routes to a
 * ForcedUpdateCallback. Callers show the returned dialogs themselves.
 */
package com.lanviza.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

import com.lanviza.LogTags;
import com.lanviza.localization.Localizer;
import com.lanviza.localization.LocalizerFactory;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.PermissionUtils;

/**
 * UI Dialogs for AutoUpdate feature.
 */
public class UpdateDialogs {

    /**
     * Not cancelable, so key handling is left to the caller's key listener. It starts
     * indeterminate with a zero maximum.
     */
    public static ProgressDialog createDownloadProgressDialog(Context context, String appName, String newVersion, DialogInterface.OnKeyListener onKeyListener) {
        final String downloading = "Downloading "+appName+" "+newVersion;
        final ProgressDialog pd = DialogUtils.newProgressDialog(context);
        pd.setCancelable(false);
        pd.setMax(0);
        pd.setTitle("Please wait!");
        pd.setMessage(downloading);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setIndeterminate(true);
        pd.setOnKeyListener(onKeyListener);
        // setProgressNumberFormat exists from API level 14; with this format, progress 150 of 300
        // reads "150 KB/300 KB".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            pd.setProgressNumberFormat("%1d KB/%2d KB");
        }

        return pd;
    }

    /**
     * The title, the question and the buttons pass through the Localizer, and the version is
     * appended after the translated question. For version 2.1 the message ends in " 2.1 ?".
     */
    public static AlertDialog createUpdateAvailableDialog(final Activity activity, final String newVersion, final UpdateChoiceCallback callback) {
        final Localizer localizer = LocalizerFactory.forContext(activity);
        String updateNewVersionAvailable = localizer.translate("New version is available!");
        String updateWouldYouLike = localizer.translate("Would you like to download and install version");
        String updateWouldYouLikeWithVersion = updateWouldYouLike + " " + newVersion + " ?";
        String buttonYes = localizer.translate("Yes");
        String buttonNo = localizer.translate("No");

        // do the dialog
        AlertDialog.Builder builder = DialogUtils.newAlertBuilder(activity);
        builder.setTitle(updateNewVersionAvailable);
        builder.setMessage(updateWouldYouLikeWithVersion);
        // Not cancelable, so the user has to choose Yes or No.
        builder.setCancelable(false);
        builder.setIcon(17301599);
        builder.setPositiveButton(buttonYes, acceptListener(activity, callback));
        builder.setNegativeButton(buttonNo, declineListener(callback));
        return builder.create();
    }

    private static DialogInterface.OnClickListener declineListener(final UpdateChoiceCallback callback) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.onUpdateDeclined();
            }
        };
    }

    /**
     * Install permission is checked when Yes is tapped. With it, the native update runs and falls
     * back to the browser if its activity is missing; without it, the browser opens directly.
     */
    private static DialogInterface.OnClickListener acceptListener(final Activity activity, final UpdateChoiceCallback callback) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (PermissionUtils.hasInstallPermission(activity)) {
                    try {
                        callback.startNativeUpdate(activity);
                    } catch (ActivityNotFoundException e) {
                        Log.w(LogTags.Constants, "Native activity couldn't launch for auto update. Falling back to browser.");
                        callback.openBrowserUpdate(activity);
                    }
                } else {
                    callback.openBrowserUpdate(activity);
                }
            }
        };
    }

    /**
     * Forced update has only two ways out: Install or Exit App. The dialog is not cancelable and the
     * back key is consumed below, so it cannot be dismissed without choosing.
     */
    public static AlertDialog createMandatoryUpdateDialog(final Activity activity, final ForcedUpdateCallback callback) {
        // These texts are fixed English strings and do not pass through the Localizer.
        return DialogUtils.newAlertBuilder(activity)
            .setTitle("Update required!")
            .setMessage("Update is mandatory. In order to continue using the app, please install the new version.")
            .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.install();
                }
            })
            .setNegativeButton("Exit App", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.exitApp();
                }
            })
            .setIcon(17301599)
            .setCancelable(false)
            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // disable the back key
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    // Other keys keep their default handling.
                    return false;
                }
            })
            .setOnCancelListener(null)
            .create();
    }

    /**
     * Actions of the mandatory dialog's two buttons.
     */
    public interface ForcedUpdateCallback {
        void install();

        void exitApp();
    }

    /**
     * AutoUpdateManager implements it; startNativeUpdate may throw ActivityNotFoundException,
     * which acceptListener catches.
     */
    public interface UpdateChoiceCallback {
        void startNativeUpdate(Activity activity);

        void openBrowserUpdate(Activity activity);

        void onUpdateDeclined();
    }
}
