package com.lanviza.example;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.lanviza.SessionStateListener;
import com.lanviza.session.SessionManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * An example app using the library, hosted by Robolectric, which stands in for Android: the host
 * grants INTERNET (as Android does at install) and runs the main looper; the app starts a
 * session against the endpoint it is given, adds a marker and a user id, and ends the session.
 * Its listener prints what it hears. Run it with example/run, which starts the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Set by the listener and read by the polling loop in run. Volatile, so a write made on
     * another thread is seen by the loop.
     */
    private static volatile boolean started;
    private static volatile boolean stopped;

    /**
     * Runs the test outside a JUnit runner, so example/run can start it as a plain program. It
     * exits with 0 only when the test passed, and with 1 otherwise, after printing each failure's
     * trace to stderr.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
        // setup() drives the activity through create, start and resume. The tracker then counts it
        // as started when the session is given it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        SessionManager sessions = new SessionManager();
        sessions.addSessionListener(new PrintingListener());
        // The endpoint and the app token come from system properties set by example/run. Without
        // them both are null.
        sessions.setEndpoint(System.getProperty("example.endpoint"));
        sessions.start(activity, System.getProperty("example.appToken"));
        // The start is answered later, through the listener, so the test waits for
        // onSessionStarted before adding a marker or a user id.
        runMainLooperUntil(() -> started);

        sessions.addMarker("example-marker");
        sessions.setUserId("example-user");
        sessions.endSession();
        // the queue sends what it holds from its own thread, which ends once it is empty
        runMainLooperUntil(() -> stopped && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("lanviza-event-manager")));
    }

    /**
     * Checks the condition, idles the main looper and sleeps 50 ms, until the condition holds.
     * After 30000 ms, or on an interrupt, it throws, so a session that never starts or stops fails
     * the test instead of hanging.
     */
    private static void runMainLooperUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("The example timed out");
            }
            // Runs what was posted to the main looper, where the listener's calls are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Prints every callback. Only onSessionStarted and onSessionStopped set the flags that run
     * waits for.
     */
    private static class PrintingListener implements SessionStateListener {
        @Override
        public void onSessionStarted(String sessionUrl) {
            System.out.println("listener: session started, " + sessionUrl);
            started = true;
        }

        @Override
        public void onSessionStopped() {
            System.out.println("listener: session stopped");
            stopped = true;
        }

        @Override
        public void onSessionFailed() {
            System.out.println("listener: session failed");
        }

        @Override
        public void onSessionLengthReached(long maxSessionLengthSeconds) {
            System.out.println("listener: session length reached, " + maxSessionLengthSeconds + " s");
        }

        @Override
        public void onNoAutoUpdateAvailable() {
            System.out.println("listener: no new version");
        }

        @Override
        public void onAutoUpdateAvailable(String upgradeUrl) {
            System.out.println("listener: new version at " + upgradeUrl);
        }

        @Override
        public void onAutoUpdateDismissed() {
            System.out.println("listener: new version dismissed");
        }

        @Override
        public void onAutoUpdateDownloadStarted() {
            System.out.println("listener: download started");
        }

        @Override
        public void onAutoUpdateDownloadCompleted() {
            System.out.println("listener: download completed");
        }

        @Override
        public void onAutoUpdateDownloadFailed() {
            System.out.println("listener: download failed");
        }
    }
}
