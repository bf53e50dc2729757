package com.lanviza.session;

import android.app.Activity;

import com.lanviza.standin.App;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CrashTest extends HostTest {

    @Test
    public void anUncaughtExceptionInASessionReachesTheServerWithItsScreenshot() throws Exception {
        // The video option makes screenshots. The first one must exist before the crash so that
        // one can go with it.
        String token = startSession(serve(new App(APP_TOKEN).options("video")));
        manager.setUserId("user-7");
        manager.addCrashNote("checkout opened");
        waitFor("the activity to be drawn", () -> Files.exists(server.sessionDir(token).resolve("screenshot-1.png")));

        // the main thread crashes: the handler Android calls then runs on it
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        // The session's first crash is number 1.
        Path report = server.sessionDir(token).resolve("crash-1.json");
        waitFor("the crash report", () -> Files.exists(report));
        JSONObject json = new JSONObject(read(report));
        assertEquals("boom", json.getString("message"));
        assertTrue(json.getString("stackTrace").contains("IllegalStateException"));
        assertEquals("user-7", json.getString("userId"));
        assertEquals("checkout opened", json.getString("notes"));
        // The crash's screenshot arrives as a JSON file that names crash 1.
        waitFor("the crash screenshot", () -> {
            try (Stream<Path> files = Files.list(server.sessionDir(token))) {
                return files.anyMatch(file -> file.getFileName().toString().endsWith(".json") && read(file).contains("\"crash\":\"1\""));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), "UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aReportTheServerMissedIsSentWhenTheNextSessionStarts() throws Exception {
        Activity activity = serve(new App(APP_TOKEN));
        String token = startSession(activity);
        int port = server.port();
        // With the server down the send fails, and the report stays under lanviza-crashes/ and the
        // session token.
        server.stop();

        crash("offline");

        File kept = new File(application.getFilesDir(), "lanviza-crashes/" + token);
        waitFor("the report kept on disk", () -> kept.list() != null && kept.list().length == 1);
        // Waiting for the failed send keeps it from racing the next session's send.
        waitFor("its send to fail", () -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("stays on disk")));
        // A new manager, as after the app starts again. The server comes back on the same port.
        SessionManager next = new SessionManager();
        next.setEndpoint("127.0.0.1:" + server.start(port));
        next.start(activity, APP_TOKEN);
        waitFor("the kept report on the server", () -> Files.exists(server.sessionDir(token).resolve("crash-1.json")));
        // A report that was sent is deleted from disk.
        waitFor("the kept report to go", () -> kept.list().length == 0);
    }

    @Test
    public void aReportOnItsWayIsNotSentAgainByAFlush() throws Exception {
        Activity activity = serve(new App(APP_TOKEN));
        String token = startSession(activity);
        File kept = new File(application.getFilesDir(), "lanviza-crashes/" + token);

        manager.didCrash("manual crash message", "manual.Stack.trace(Line:1)");
        waitFor("the report kept and on its way", () -> kept.list() != null && kept.list().length == 1);
        // flushes the kept reports while the server's answer still waits for the main thread
        manager.initialize(activity, APP_TOKEN);

        waitFor("the report to go", () -> kept.list().length == 0);
        // One more second gives a repeated send time to arrive. Only crash-1.json may exist.
        long end = System.currentTimeMillis() + 1000;
        waitFor("a second send to arrive", () -> System.currentTimeMillis() > end);
        assertTrue(Files.exists(server.sessionDir(token).resolve("crash-1.json")));
        assertFalse(Files.exists(server.sessionDir(token).resolve("crash-2.json")));
    }

    @Test
    public void aCrashBeforeAnySessionGoesWithTheNextSession() throws Exception {
        Activity activity = serve(new App(APP_TOKEN));
        int port = server.port();
        server.stop();
        manager.start(activity, APP_TOKEN);
        // The start fails, so the crash happens with no session.
        waitFor("the failed start", () -> manager.isReadyToStart());

        crash("before the session");

        server.start(port);
        String token = startSession(activity);
        // The kept report arrives under the new session's token.
        waitFor("the report, sent by the crash upload task", () -> Files.exists(server.sessionDir(token).resolve("crash-1.json")));
    }

    @Test
    public void aHandledExceptionGoesWithTheSession() throws Exception {
        String token = startSession(serve(new App(APP_TOKEN)));

        manager.addException(new IllegalArgumentException("handled"));

        // The exception is queued as event 41 until a flush sends it.
        manager.eventQueue.requestFlush();
        waitFor("the exception event", () -> event(token, 41, "message", "handled") != null);
    }

    /**
     * An exception on a new thread goes to the default handler. join returns only after the
     * handler ran, since the handler runs on the dying thread.
     */
    private static void crash(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }
}
