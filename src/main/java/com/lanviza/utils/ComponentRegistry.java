package com.lanviza.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.hooks.Component;
import com.lanviza.masking.ScreenshotResult;

import org.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each call on to every registered component, in the order they were registered. A
 * component that throws does not keep the others from hearing the call.
 */
public class ComponentRegistry {

    /**
     * Copy-on-write, so a component may register while a call is being handed out; it misses that
     * call, as the loop runs over the list as it was.
     */
    private final List<Component> components = new CopyOnWriteArrayList<>();

    private interface Call {
        void on(Component component);
    }

    public void register(Component component) {
        // Registering the same component again (by equals) does nothing, so it never hears a call
        // twice.
        if (!components.contains(component)) {
            components.add(component);
        }
    }

    private void each(Call call) {
        for (Component component : components) {
            try {
                call.on(component);
            } catch (Throwable t) {
                Log.e(LogTags.Constants, "Component " + component.getClass().getSimpleName() + " failed", t);
            }
        }
    }

    public void onSessionStarting(final Context context) {
        each(component -> component.onSessionStarting(context));
    }

    public void onSessionStarted(final Context context, final JSONObject startResponse) {
        each(component -> component.onSessionStarted(context, startResponse));
    }

    public void onSessionStopped() {
        each(Component::onSessionStopped);
    }

    public void onEndpointUnreachable() {
        each(Component::onEndpointUnreachable);
    }

    public void onActivityResumed(final Activity activity) {
        each(component -> component.onActivityResumed(activity));
    }

    public void onActivityPaused(final Activity activity) {
        each(component -> component.onActivityPaused(activity));
    }

    public void onCrash(final Context context, final ScreenshotResult result) {
        each(component -> component.onCrash(context, result));
    }

    public void addException(final Throwable throwable) {
        each(component -> component.addException(throwable));
    }

    public void addCrashNote(final String note) {
        each(component -> component.addCrashNote(note));
    }

    public void addFile(final File file) {
        each(component -> component.addFile(file));
    }
}
