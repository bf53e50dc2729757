package com.lanviza.session;

import android.app.Activity;
import android.content.SharedPreferences;

import com.lanviza.standin.App;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SessionStartTest extends HostTest {

    @Test
    public void aStartedSessionSendsItsEventsToTheServer() throws Exception {
        Activity activity = serve(new App(APP_TOKEN).options("logcat,shake"));

        String token = startSession(activity);
        assertEquals("https://127.0.0.1:" + server.port() + "/sessions/" + token, listener.sessionUrl);
        manager.addMarker("checkout");
        // Flushed so the marker is sent now rather than at the next scheduled batch.
        manager.eventQueue.requestFlush();

        waitFor("the marker on the server", () -> event(token, 25, "name", "checkout") != null);
        SharedPreferences prefs = application.getSharedPreferences(SessionPreferences.PREFS_NAME, 0);
        // The options string from the start answer is stored as is.
        assertEquals("logcat,shake", prefs.getString("options", null));
        assertTrue(prefs.getInt("testerId", 0) > 0);
        assertNotNull(event(token, 18, "name", activity.getClass().getName()));
    }

    @Test
    public void anUnknownAppTokenStartsNoSession() throws Exception {
        Activity activity = serve(new App("another-app"));

        manager.start(activity, APP_TOKEN);

        waitFor("the error", () -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("wrong SDK App Token")));
        assertTrue(server.sessions().isEmpty());
        assertFalse(manager.sessionContext.isSessionRunning());
        // A refused token must not reach any listener, not even as a failure.
        assertTrue(listener.calls.isEmpty());
    }

    @Test
    public void aNewEndpointFromTheServerIsStoredAndUsed() throws Exception {
        // Set before the first start, so that start is not at /moved and is answered with code 122
        // and a new endpoint.
        server.setRedirect("/moved");
        Activity activity = serve(new App(APP_TOKEN));

        String token = startSession(activity);

        String moved = "https://127.0.0.1:" + server.port() + "/moved/services/";
        assertEquals(moved, manager.endpointUrl);
        assertEquals(moved, SessionPreferences.getEndpoint(application, null));
        // Ending the session checks that the end call reaches the server through the stored
        // endpoint.
        manager.endSession();
        waitFor("the end of the session", () -> event(token, 16, "type", 19) != null);
    }

    @Test
    public void anotherFailCodeLoadsTheOptionsAndTellsTheListeners() throws Exception {
        Activity activity = serve(new App(APP_TOKEN).failCode(104).options("logcat,shake"));

        manager.start(activity, APP_TOKEN);

        waitFor("the failure", () -> listener.has("failed"));
        assertTrue(listener.has("noAutoUpdate"));
        assertFalse(manager.sessionContext.isSessionRunning());
        // "shake" comes only from the fail answer's options, so this shows they were applied
        // despite the failure.
        assertTrue(manager.sessionContext.getSettings().isShakeFeedbackEnabled());
        assertTrue(manager.isReadyToStart());
    }

    @Test
    public void eventsOfAnUnreachableStartAreKeptOnDiskAndSentByTheNextSession() throws Exception {
        Activity activity = serve(new App(APP_TOKEN));
        // The port is kept so the restarted server answers at the endpoint the manager already
        // uses.
        int port = server.port();
        server.stop();
        manager.addMarker("offline");

        manager.start(activity, APP_TOKEN);

        File files = application.getFilesDir();
        // Before a session exists, the file name carries the anonymous id instead of a session
        // token.
        waitFor("the events on disk", () -> files.list((dir, name) -> name.startsWith("lanviza-events." + Session.anonymousId)).length > 0);
        server.start(port);
        manager.start(activity, APP_TOKEN);
        waitFor("the session to start", () -> listener.has("started"));
        String token = server.sessions().get(0);
        manager.eventQueue.requestFlush();
        waitFor("the offline events on the server", () -> event(token, 25, "name", "offline") != null);
        assertNotNull(event(token, 16, "type", 1));
    }

    @Test
    public void eventsKeptOnDiskByAnEarlierProcessAreSent() throws Exception {
        Activity activity = serve(new App(APP_TOKEN));
        int port = server.port();
        server.stop();
        manager.addMarker("earlier process");
        manager.start(activity, APP_TOKEN);
        File files = application.getFilesDir();
        waitFor("the events on disk", () -> files.list((dir, name) -> name.startsWith("lanviza-events.")).length > 0);

        // the next process keeps its own events too while the server is still unreachable
        SessionManager next = new SessionManager();
        next.addSessionListener(listener);
        next.setEndpoint("127.0.0.1:" + port);
        next.addMarker("later process");
        next.start(activity, APP_TOKEN);
        // More than one file means the second process did not overwrite the first one's events.
        waitFor("both processes' events on disk", () -> files.list((dir, name) -> name.startsWith("lanviza-events.")).length > 1);
        server.start(port);
        next.start(activity, APP_TOKEN);

        waitFor("the session to start", () -> listener.has("started"));
        String token = server.sessions().get(0);
        waitFor("the kept events on the server", () -> event(token, 25, "name", "earlier process") != null
                && event(token, 25, "name", "later process") != null);
        // The files must be removed once their events have been sent.
        waitFor("the files to go", () -> files.list((dir, name) -> name.startsWith("lanviza-events.")).length == 0);
        next.endSession();
    }

    @Test
    public void aBatchTheServerMissedIsKeptAndSentAgain() throws Exception {
        Activity activity = serve(new App(APP_TOKEN));
        String token = startSession(activity);
        int port = server.port();
        server.stop();

        manager.addMarker("retried");
        manager.eventQueue.requestFlush();

        File files = application.getFilesDir();
        // Once a session exists, an unsent batch is kept under the session token.
        waitFor("the batch on disk", () -> files.list((dir, name) -> name.startsWith("lanviza-events." + token)).length > 0);
        server.start(port);
        waitFor("the batch on the server", () -> event(token, 25, "name", "retried") != null);
    }
}
