package com.lanviza;

/**
 * Handed in by the app (SessionManager.addSessionListener) to hear how its session goes. Every
 * call comes on the main thread, except onSessionLengthReached, which comes from the session's
 * timer thread.
 */
public interface SessionStateListener {
    void onSessionStarted(String sessionUrl);

    void onSessionStopped();

    void onSessionFailed();

    /**
     * Comes from the timer thread, so an implementation that touches views has to post to the main
     * thread itself.
     */
    void onSessionLengthReached(long maxSessionLengthSeconds);

    void onNoAutoUpdateAvailable();

    void onAutoUpdateAvailable(String upgradeUrl);

    void onAutoUpdateDismissed();

    void onAutoUpdateDownloadStarted();

    void onAutoUpdateDownloadCompleted();

    void onAutoUpdateDownloadFailed();
}
