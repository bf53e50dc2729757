package com.lanviza.hooks;

import android.app.Activity;
import android.content.Context;

import com.lanviza.masking.ScreenshotResult;

import org.json.JSONObject;

import java.io.File;

/**
 * A part of the library that ComponentRegistry tells of the session's life, the app's activities
 * and what the app hands in. A component overrides what concerns it; the rest does nothing.
 */
public abstract class Component {

    public void onSessionStarting(Context context) {
    }

    /**
     * @param startResponse the server's answer to the start
     */
    public void onSessionStarted(Context context, JSONObject startResponse) {
    }

    public void onSessionStopped() {
    }

    public void onEndpointUnreachable() {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    /**
     * The app crashed and the report was made; result holds the screenshot, or is null.
     */
    public void onCrash(Context context, ScreenshotResult result) {
    }

    /**
     * Handed in by the app; a component that does not override this ignores it.
     */
    public void addException(Throwable throwable) {
    }

    public void addCrashNote(String note) {
    }

    /**
     * The file is passed as given and is neither opened nor checked here.
     */
    public void addFile(File file) {
    }
}
