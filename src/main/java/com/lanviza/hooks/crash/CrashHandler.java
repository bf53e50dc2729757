package com.lanviza.hooks.crash;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.HookConfig;

import org.json.JSONObject;

import java.io.File;

/**
 * The default uncaught-exception handler while crash reporting is on: it tells its listener of
 * the crash, then hands the crash on to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Null before install and after uninstall. Guarded by the class lock.
     */
    private static CrashHandler installed;

    private final Thread.UncaughtExceptionHandler previous;
    /**
     * volatile, like path, since install may replace both from another thread while a crash is
     * being handled.
     */
    private volatile CrashListener listener;
    private volatile String path;

    private CrashHandler(CrashListener listener, String path, Thread.UncaughtExceptionHandler previous) {
        this.listener = listener;
        this.path = path;
        this.previous = previous;
    }

    /**
     * Installs the handler, keeping the one it replaces; once installed, a second call only
     * changes the listener and the path of the crash reports kept without a session.
     */
    public static synchronized void install(CrashListener listener, String path) {
        if (isInstalled()) {
            installed.listener = listener;
            installed.path = path;
            return;
        }
        installed = new CrashHandler(listener, path, Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(installed);
    }

    /**
     * Puts back the handler that install replaced.
     */
    public static synchronized void uninstall() {
        // The previous handler is restored only while ours is still the default, so a handler set
        // after ours is kept. The reference is dropped either way.
        if (isInstalled()) {
            Thread.setDefaultUncaughtExceptionHandler(installed.previous);
        }
        installed = null;
    }

    public static synchronized boolean isInstalled() {
        // If another handler became the default after ours, ours counts as not installed, and
        // install then wraps that handler instead of only updating fields.
        return installed != null && Thread.getDefaultUncaughtExceptionHandler() == installed;
    }

    public static synchronized boolean isInstalledFor(CrashListener listener) {
        return isInstalled() && installed.listener == listener;
    }

    /**
     * The app's files folder that the installed handler's path lies in, or null.
     */
    public static synchronized String filesPath() {
        // Two levels up from path: ".../files/a/b" gives ".../files".
        return isInstalled() ? new File(installed.path).getParentFile().getParent() : null;
    }

    /**
     * Crash reports kept while there was no session (in the folder next to path that holds the
     * reports of no session) now belong to the session of the token: they move to path, where
     * the crash upload task sends them from.
     */
    public static void processPendingCrashes(String path, String token) {
        File target = new File(path);
        // The folder of reports without a session is built with a null token from the same files
        // folder. listFiles gives null when it is not a readable folder.
        File[] reports = new File(HookConfig.buildPath(target.getParentFile().getParent(), null)).listFiles();
        if (reports == null) {
            return;
        }
        for (File report : reports) {
            try {
                JSONObject json = new JSONObject(FileUtils.readFile(report.getAbsolutePath()));
                json.put("sessionToken", token);
                FileUtils.writeFile(new File(target, report.getName()).getAbsolutePath(), json.toString().getBytes("UTF-8"));
                // The report is deleted only after its copy is written. One that fails stays where
                // it is for a later call.
                report.delete();
            } catch (Exception e) {
                Log.e(LogTags.Constants, "Could not take over the crash report " + report, e);
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            // A failing listener must not keep the crash from reaching the previous handler.
            listener.didCrash(thread, throwable);
        } catch (Throwable t) {
            Log.e(LogTags.Constants, "Crash report failed", t);
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
