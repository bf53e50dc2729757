package com.lanviza.session;

import android.app.Activity;
import android.content.SharedPreferences;

import com.lanviza.standin.App;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SessionStartTest extends HostTest {

    @Test
    public void aStartedSessionSendsItsEventsToTheServer() throws Exception {
        Activity activity = serve(new App(APP_TOKEN).options("logcat,shake"));

        String token = startSession(activity);
        assertEquals("https://127.0.0.1:" + server.port() + "/sessions/" + token, listener.sessionUrl);
        manager.addMarker("checkout");
        manager.eventQueue.requestFlush();

        waitFor("the marker on the server", () -> event(token, 25, "name", "checkout") != null);
        SharedPreferences prefs = application.getSharedPreferences(SessionPreferences.PREFS_NAME, 0);
        assertEquals("logcat,shake", prefs.getString("options", null));
        assertTrue(prefs.getInt("testerId", 0) > 0);
        assertNotNull(event(token, 18, "name", activity.getClass().getName()));
    }
}
