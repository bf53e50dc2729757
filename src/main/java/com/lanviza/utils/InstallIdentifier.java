package com.lanviza.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made the first time it is asked for and kept as long as the app stays installed.
 */
public class InstallIdentifier {

    private static final String PREFS_NAME = "lanviza.install";
    private static final String KEY = "installId";

    /**
     * Synchronized so two first calls cannot each make and store a different id.
     */
    public static synchronized String get(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes before returning, so the id is on disk when handed out.
            prefs.edit().putString(KEY, id).commit();
        }
        return id;
    }

    public static boolean hasIdentifier(Context context) {
        // Does not create an id.
        return prefs(context).contains(KEY);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
