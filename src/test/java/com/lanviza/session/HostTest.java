package com.lanviza.session;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.lanviza.SessionStateListener;
import com.lanviza.hooks.crash.CrashHandler;
import com.lanviza.standin.App;
import com.lanviza.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Robolectric stands in for Android and the app: the server stand-in, an
 * Application with INTERNET granted (as Android grants it at install), an activity, and the
 * library's SessionManager used as an app uses it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    static final String APP_TOKEN = "app-token";

    /**
     * Holds the server's store, new for each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    StandInServer server;
    Application application;
    SessionManager manager;
    final Listener listener = new Listener();
    ActivityController<Activity> activityController;

    @Before
    public void setUpHost() throws Exception {
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
        // The lanviza.tls.dir system property must name the folder that holds the server's key
        // store.
        server = new StandInServer(folder.newFolder("server").toPath(),
                Paths.get(System.getProperty("lanviza.tls.dir"), "server.p12"), "changeit".toCharArray());
        manager = new SessionManager();
        manager.addSessionListener(listener);
    }

    @After
    public void tearDownHost() {
        // Ends the session before the server goes. Then it removes the process-wide crash handler
        // so it does not reach into the next test.
        manager.endSession();
        server.stop();
        CrashHandler.uninstall();
    }

    /**
     * Starts the server with the app, points the manager at it and opens an activity.
     */
    Activity serve(App app) throws Exception {
        server.addApp(app);
        server.start(0);
        manager.setEndpoint("127.0.0.1:" + server.port());
        // setup() creates, starts and resumes the activity.
        activityController = Robolectric.buildActivity(Activity.class).setup();
        return activityController.get();
    }

    /**
     * Starts a session and waits for the server's answer.
     */
    String startSession(Activity activity) {
        // The new session's token is added after the ones already there.
        int started = server.sessions().size();
        manager.start(activity, APP_TOKEN);
        waitFor("the session to start", () -> listener.has("started"));
        return server.sessions().get(started);
    }

    /**
     * Runs the main looper until the condition holds: the library's threads post their results
     * to it, as on a device.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        // Waits 20 seconds at most.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives the library's threads time between looper runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The events the server stored for the session.
     */
    List<JSONObject> events(String token) {
        List<JSONObject> events = new ArrayList<>();
        try {
            Path file = server.sessionDir(token).resolve("events.jsonl");
            // There is no file until the first events arrive, so until then the list is empty.
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    events.add(new JSONObject(line));
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return events;
    }

    /**
     * The data of the stored events of the type.
     */
    Stream<JSONObject> of(String token, int type) {
        return events(token).stream().filter(e -> e.optInt("type") == type).map(e -> e.optJSONObject("data"));
    }

    /**
     * The first stored event of the type (for event 16, of the status) whose data holds the
     * value, or null.
     */
    JSONObject event(String token, int type, String key, Object value) {
        for (JSONObject event : events(token)) {
            JSONObject data = event.optJSONObject("data");
            // Values are compared as text, so 50 matches a stored 50 and true matches true. Event
            // 16 keeps its status under "type" in its data.
            if (event.optInt("type") == type && data != null && String.valueOf(value).equals(data.optString(key))) {
                return event;
            }
        }
        return null;
    }

    /**
     * What the app's SessionStateListener heard, in order.
     */
    static class Listener implements SessionStateListener {
        /**
         * Filled from the library's threads while the test reads it.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        volatile String sessionUrl;

        boolean has(String call) {
            return calls.contains(call);
        }

        @Override
        public void onSessionStarted(String sessionUrl) {
            this.sessionUrl = sessionUrl;
            calls.add("started");
        }

        @Override
        public void onSessionStopped() {
            calls.add("stopped");
        }

        @Override
        public void onSessionFailed() {
            calls.add("failed");
        }

        @Override
        public void onSessionLengthReached(long seconds) {
            calls.add("lengthReached " + seconds);
        }

        @Override
        public void onNoAutoUpdateAvailable() {
            calls.add("noAutoUpdate");
        }

        @Override
        public void onAutoUpdateAvailable(String upgradeUrl) {
            calls.add("autoUpdate " + upgradeUrl);
        }

        @Override
        public void onAutoUpdateDismissed() {
            calls.add("autoUpdateDismissed");
        }

        @Override
        public void onAutoUpdateDownloadStarted() {
            calls.add("downloadStarted");
        }

        @Override
        public void onAutoUpdateDownloadCompleted() {
            calls.add("downloadCompleted");
        }

        @Override
        public void onAutoUpdateDownloadFailed() {
            calls.add("downloadFailed");
        }
    }
}
