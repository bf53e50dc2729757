package com.lanviza.core;

import android.app.Activity;
import android.content.Context;

/**
 * Hears the app's activities through ActivityLifecycleTracker.
 */
public interface LifecycleListener {
    /**
     * The last started activity stopped: the app went to the background.
     */
    void onBackground();

    /**
     * The first activity started after the app was in the background.
     */
    void onForeground(Context activity);

    void onActivityPaused(Activity activity);

    /**
     * Comes after onActivityName for the same activity, once the tracker made it the current one.
     */
    void onActivityResumed(Activity activity);

    /**
     * The class name of the activity that was resumed.
     */
    void onActivityName(String activityName);
}
