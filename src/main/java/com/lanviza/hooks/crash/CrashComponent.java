package com.lanviza.hooks.crash;

import android.content.Context;

import com.lanviza.core.SessionContext;
import com.lanviza.hooks.Component;
import com.lanviza.hooks.screenshots.ScreenshotTask;
import com.lanviza.library.http.HttpClient;
import com.lanviza.library.http.RequestParams;
import com.lanviza.masking.ScreenshotResult;
import com.lanviza.model.Event;
import com.lanviza.network.transport.Transport;
import com.lanviza.utils.StackTraces;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's own crash material: handled exceptions (queued with the session, event 41), notes for
 * the next crash report, and the screenshot taken at a crash, sent as a screenshot of the session
 * marked "crash".
 */
public class CrashComponent extends Component {

    static final int HANDLED_EXCEPTION_EVENT = 41;

    /**
     * Static, so notes added through any instance reach the next report taken by takeNotes. Every
     * access locks the list itself.
     */
    private static final List<String> notes = new ArrayList<>();

    private final SessionContext sessionContext;

    public CrashComponent(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }

    @Override
    public void addException(Throwable throwable) {
        Map<String, Object> data = new HashMap<>(2);
        // String.valueOf turns a null message into the text "null".
        data.put("message", String.valueOf(throwable.getMessage()));
        data.put("stackTrace", StackTraces.format(throwable));
        sessionContext.getEventQueue().addEvent(new Event(HANDLED_EXCEPTION_EVENT, data));
    }

    @Override
    public void addCrashNote(String note) {
        synchronized (notes) {
            notes.add(note);
        }
    }

    @Override
    public void onCrash(Context context, ScreenshotResult result) {
        Transport sender = sessionContext.getSession().getSender();
        // Nothing is sent without an image or without a sender for the session.
        if (result == null || result.getBitmap() == null || sender == null) {
            return;
        }
        RequestParams params = ScreenshotTask.imageParams(sessionContext, result.getBitmap(), sessionContext.getEncryptor());
        if (params != null) {
            // The only field that sets the crash image apart from a regular screenshot.
            params.put("crash", "1");
            sender.sendScreenshot(params, new HttpClient());
        }
    }

    /**
     * The notes added since the last crash report, one per line, or null; they are handed out
     * once.
     */
    static String takeNotes() {
        synchronized (notes) {
            if (notes.isEmpty()) {
                return null;
            }
            // Joined and cleared under one lock, so a note added meanwhile goes to the next
            // report: never to both, never to neither.
            String joined = String.join("\n", notes);
            notes.clear();
            return joined;
        }
    }
}
