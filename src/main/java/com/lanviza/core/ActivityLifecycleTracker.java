package com.lanviza.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Registered on the Application: follows the app's activities, tells its listener when the app
 * goes to the background and comes back, and knows the current activity. The app counts as in
 * the foreground while one of its activities is started; the activity it was made from counts as
 * started, since the app may start the library after that activity's onStart.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks, ActivityProvider {

    private final LifecycleListener listener;
    /**
     * Weak, so the tracker does not keep a finished activity alive.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private final Set<Activity> startedActivities = new HashSet<>();

    /**
     * @param context when it is an activity, that one is started and the current activity until
     *                another one resumes
     */
    public ActivityLifecycleTracker(Context context, LifecycleListener listener) {
        this.listener = listener;
        // Counted as started without an onActivityStarted call. Its later onActivityStopped can
        // then send onBackground, and its start is not reported as a return to the foreground.
        if (context instanceof Activity) {
            currentActivity = new WeakReference<>((Activity) context);
            startedActivities.add((Activity) context);
        }
    }

    @Override
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public boolean isInForeground() {
        return !startedActivities.isEmpty();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Android starts the next activity before stopping the previous one, so switching between
        // the app's activities never empties the set or reports a return.
        if (startedActivities.isEmpty()) {
            listener.onForeground(activity);
        }
        startedActivities.add(activity);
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
        // The removal must succeed, so a stop for an activity that was never counted cannot report
        // the background.
        if (startedActivities.remove(activity) && startedActivities.isEmpty()) {
            listener.onBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // A destroyed activity no longer keeps the app in the foreground, but no onBackground is
        // sent from here.
        startedActivities.remove(activity);
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }
}
