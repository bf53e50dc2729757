package com.lanviza.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lanviza.LogTags;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Finds the root views of the process's windows and the Window a root view belongs to.
 */
public class ViewFinder {

    /**
     * The root view of every window the process added, oldest first, read from
     * android.view.WindowManagerGlobal; an empty array when there is none or it cannot be read.
     */
    public static View[] findRootViews() {
        try {
            // A hidden class read by reflection; where the platform blocks that, the catch gives
            // an empty array.
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            Field viewsField = globalClass.getDeclaredField("mViews");
            Field lockField = globalClass.getDeclaredField("mLock");
            viewsField.setAccessible(true);
            lockField.setAccessible(true);
            Object lock = lockField.get(global);
            // the list changes on the main thread; it is copied under the lock WindowManagerGlobal
            // itself holds while changing it
            synchronized (lock) {
                List<?> views = (List<?>) viewsField.get(global);
                return views == null ? new View[0] : views.toArray(new View[0]);
            }
        } catch (Throwable t) {
            Log.d(LogTags.Constants, "Cannot read the window root views: " + t);
            return new View[0];
        }
    }

    /**
     * The Window whose decor view is the view's root, or null (e.g. for a popup).
     */
    public static Window windowOf(View view) {
        View root = view.getRootView();
        // a decor view keeps its window in mWindow
        for (Class<?> c = root.getClass(); c != null && c != View.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField("mWindow");
                // The type check keeps a field of that name that holds no Window from being taken.
                if (Window.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    return (Window) field.get(root);
                }
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            } catch (Throwable t) {
                // Any other failure leaves the loop for the activity check below.
                break;
            }
        }
        // else the activity: a decor view may have a decor context, its content has the activity's
        Activity activity = activityOf(root.getContext());
        if (activity == null && root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 0) {
            activity = activityOf(((ViewGroup) root).getChildAt(0).getContext());
        }
        // Only the activity's own decor view matches; a dialog or popup root sharing its context
        // gives null.
        if (activity != null && activity.getWindow() != null && activity.getWindow().peekDecorView() == root) {
            return activity.getWindow();
        }
        return null;
    }

    private static Activity activityOf(Context context) {
        // Unwraps wrappers until an Activity; a base context that is no wrapper ends the search
        // with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
