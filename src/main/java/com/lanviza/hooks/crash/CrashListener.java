package com.lanviza.hooks.crash;

/**
 * Hears of the app's crashes from CrashHandler. SessionManager is the one.
 */
public interface CrashListener {
    /**
     * A crash known only as text, without a Throwable.
     */
    void didCrash(String message, String stackTrace);

    void didCrash(Thread thread, Throwable throwable);
}
