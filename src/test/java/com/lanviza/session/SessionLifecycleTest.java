package com.lanviza.session;

import android.Manifest;
import android.app.Activity;

import com.lanviza.Options;
import com.lanviza.hooks.crash.CrashHandler;
import com.lanviza.standin.App;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class SessionLifecycleTest extends HostTest {

    @Test
    public void endingASessionSendsWhatItHoldsAndStopsIt() throws Exception {
        // The served app has no options, so its start answer sets no session length and no
        // background cap; ending here comes only from endSession.
        String token = startSession(serve(new App(APP_TOKEN)));
        manager.addMarker("last words");

        // The marker is added just before the end; the checks below expect endSession to send it
        // without an explicit flush.
        manager.endSession();

        assertTrue(listener.has("stopped"));
        assertFalse(manager.sessionContext.isSessionRunning());
        // The end event is awaited before the other two lookups, so those can be asserted without
        // waiting.
        waitFor("the end event", () -> event(token, 16, "type", 19) != null);
        assertNotNull(event(token, 25, "name", "last words"));
        assertNotNull("the heartbeat", event(token, 0, "", ""));
    }

    @Test
    public void pausedRecordingResumesWithAnEvent() throws Exception {
        String token = startSession(serve(new App(APP_TOKEN).options("logcat")));
        // The services start asynchronously after the session starts, so pausing earlier would not
        // show them stopping.
        waitFor("the services to run", () -> manager.areServicesRunning());

        manager.pauseRecording();
        assertFalse(manager.areServicesRunning());
        manager.resumeRecording();

        assertTrue(manager.areServicesRunning());
        // Flushed so the resume event is sent now rather than with a later batch.
        manager.eventQueue.requestFlush();
        waitFor("the resume event", () -> event(token, 16, "type", 5) != null);
    }

    @Test
    public void aLongBackgroundStopsTheSessionAndTheReturnStartsANewOne() throws Exception {
        // The 300 ms background cap is far below the 600000 ms session length, so only the cap can
        // stop the session while the activity is in the background.
        String first = startSession(serve(new App(APP_TOKEN).backgroundCap(300).options("session-length=600000")));

        activityController.pause().stop();
        waitFor("the session to stop", () -> listener.has("stopped"));
        activityController.start().resume();

        waitFor("a second session", () -> server.sessions().size() == 2);
        waitFor("the background and its cap", () -> event(first, 16, "type", 4) != null && event(first, 16, "type", 6) != null);
        String second = server.sessions().get(1);
        manager.eventQueue.requestFlush();
        waitFor("the previous session's url", () -> event(second, 16, "previousSessionUrl",
                "https://127.0.0.1:" + server.port() + "/sessions/" + first) != null);
    }

    @Test
    public void aShortBackgroundKeepsTheSession() throws Exception {
        startSession(serve(new App(APP_TOKEN).options("session-length=600000")));

        activityController.pause().stop();
        activityController.start().resume();

        assertTrue(manager.sessionContext.isSessionRunning());
        assertFalse(listener.has("stopped"));
    }

    @Test
    public void theSessionStopsAtItsMaximumLength() throws Exception {
        // A 1500 ms length keeps the wait for the stop short.
        String token = startSession(serve(new App(APP_TOKEN).options("session-length=1500")));

        waitFor("the session to stop", () -> listener.has("stopped"));

        assertTrue(listener.has("lengthReached 1"));
        waitFor("the length event", () -> event(token, 16, "type", 7) != null);
    }

    @Test
    public void thePreviousSessionOfThisInstallIsClosedWhenTheNextStarts() throws Exception {
        Activity activity = serve(new App(APP_TOKEN));
        String first = startSession(activity);
        manager.endSession();
        // Cleared so listener checks made during the second start see only its own calls.
        listener.calls.clear();

        startSession(activity);

        waitFor("the first session's end", () -> Files.exists(server.sessionDir(first).resolve("end.json")));
    }

    @Test
    public void optionsAndAttributesReachTheStartRequest() throws Exception {
        Activity activity = serve(new App(APP_TOKEN));
        Map<String, String> attributes = new HashMap<>();
        attributes.put("userLabel", "beta tester");
        attributes.put("enableCrashReporter", "false");
        manager.setOptionKey("blinking-dot");
        manager.setDefaultOption(1f);
        manager.addOption("ignore-auto-update");
        manager.commitOptions();
        // Added after the commit and then discarded, so it must not reach the start request.
        manager.addOption("x-never-committed");
        manager.discardOptions();

        manager.startWithAttributes(activity, APP_TOKEN, attributes);
        waitFor("the session to start", () -> listener.has("started"));

        JSONObject start = new JSONObject(new String(Files.readAllBytes(
                server.sessionDir(server.sessions().get(0)).resolve("start.json")), "UTF-8"));
        assertEquals("beta tester", start.getString("userLabel"));
        JSONObject options = new JSONObject(start.getString("startOptions"));
        assertTrue(options.getBoolean("blinking-dot"));
        assertTrue(options.getBoolean("ignore-auto-update"));
        // The "enableCrashReporter" attribute set to "false" must keep the crash handler from
        // being installed.
        assertFalse(CrashHandler.isInstalled());
    }

    @Test
    public void optionEditsApplyOnlyOnCommitAndCanBeUndone() {
        Options options = new Options();
        options.add("blinking-dot");
        // Added options take effect only after commit.
        assertFalse(options.getBoolean("blinking-dot", false));
        options.commit();
        assertTrue(options.getBoolean("blinking-dot", false));

        options.clear();
        options.setValue("x-auto-update-setflags", "268435456", 1f);
        // The assertion below expects a value set with weight 0f to leave nothing behind after the
        // commit.
        options.setValue("never", "drawn", 0f);
        options.commit();
        assertFalse(options.getBoolean("blinking-dot", false));
        assertEquals("268435456", options.getString("x-auto-update-setflags", null));
        assertNull(options.getString("never"));

        // restore brings back the state before the last commit, which still had blinking-dot.
        options.restore();
        assertTrue(options.getBoolean("blinking-dot", false));
        options.remove("blinking-dot");
        options.commit();
        assertFalse(options.getBoolean("blinking-dot", false));
        // After reset, restore has no earlier state to return to, so blinking-dot stays off.
        options.reset();
        options.restore();
        assertFalse(options.getBoolean("blinking-dot", false));
    }

    @Test
    public void startsTheAppCannotMakeAreRefused() throws Exception {
        Activity activity = serve(new App(APP_TOKEN));
        shadowOf(application).denyPermissions(Manifest.permission.INTERNET);
        manager.start(activity, APP_TOKEN);
        // A start refused for lack of the INTERNET permission leaves the manager ready to start
        // again.
        assertTrue(manager.isReadyToStart());
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET);

        startSession(activity);
        // A start while a session runs must not open a second session.
        manager.start(activity, APP_TOKEN);
        assertEquals(1, server.sessions().size());

        // Repeating the current app token is accepted; only a different token throws.
        manager.updateAppToken(activity, APP_TOKEN);
        try {
            manager.updateAppToken(activity, "another-app");
            fail("a second app token was accepted");
        } catch (InvalidParameterException expected) {
        }
        assertTrue(manager.isSupported(activity));
    }
}
