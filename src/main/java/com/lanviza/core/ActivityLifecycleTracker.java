package com.lanviza.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Registered on the Application: follows the app's activities, tells its listener when the app
 * goes to the background and comes back, and knows the current activity. The app counts as in
 * the foreground while one of its activities is started.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks, ActivityProvider {

    private final LifecycleListener listener;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private int startedActivities = 0;

    /**
     * @param context when it is an activity, that one is the current activity until another one
     *                resumes
     */
    public ActivityLifecycleTracker(Context context, LifecycleListener listener) {
        this.listener = listener;
        if (context instanceof Activity) {
            currentActivity = new WeakReference<>((Activity) context);
        }
    }

    @Override
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public boolean isInForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (startedActivities == 1) {
            listener.onForeground(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        listener.onActivityName(activity.getClass().getName());
        listener.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        listener.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
            if (startedActivities == 0) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }
}
