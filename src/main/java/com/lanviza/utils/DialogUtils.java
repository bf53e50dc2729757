package com.lanviza.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtils {

    public static AlertDialog.Builder newAlertBuilder(Activity activity) {
        // A dialog needs an activity, whose window token it is shown under.
        return new AlertDialog.Builder(activity);
    }

    public static ProgressDialog newProgressDialog(Context context) {
        return new ProgressDialog(context);
    }

    /**
     * Dismisses the dialog, ignoring a null dialog and the error of one whose window is gone.
     */
    public static void dismissQuietly(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (Throwable ignored) {
        }
    }
}
