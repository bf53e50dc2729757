package com.lanviza.hooks.app;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.core.SessionContext;
import com.lanviza.hooks.Component;
import com.lanviza.library.http.HttpClient;
import com.lanviza.library.http.RequestParams;
import com.lanviza.utils.FileUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Attaches the app's files to its session (SessionManager.addFile): a file is sent at once while
 * a session runs, else when the next session starts.
 */
public class AppComponent extends Component {

    private final SessionContext sessionContext;
    /**
     * Files added while no session runs, in the order added. The list is used only under this
     * object's lock, like addFile and onSessionStarted.
     */
    private final List<File> waiting = new ArrayList<>();

    public AppComponent(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }

    @Override
    public synchronized void addFile(File file) {
        if (sessionContext.isSessionRunning()) {
            send(file);
        } else {
            waiting.add(file);
        }
    }

    @Override
    public synchronized void onSessionStarted(Context context, JSONObject startResponse) {
        // The lock is held while sending, so a file added meanwhile waits for the clear below to
        // pass and is then sent at once instead of being lost.
        for (File file : waiting) {
            send(file);
        }
        waiting.clear();
    }

    private void send(final File file) {
        RequestParams params = new RequestParams();
        params.put("sessionToken", sessionContext.getSession().getToken());
        params.put("name", file.getName());
        try {
            params.put("content", Base64.encodeToString(FileUtils.readBytes(file), Base64.NO_WRAP));
        } catch (Exception e) {
            Log.e(LogTags.Constants, "Cannot read " + file + " to attach it to the session", e);
            // A file that cannot be read is dropped, not kept for a later session.
            return;
        }
        sessionContext.getSession().getSender().sendFile(params, new HttpClient() {
            @Override
            public void onFailure(Throwable error, String responseData) {
                Log.e(LogTags.Constants, "Could not attach " + file.getName() + " to the session", error);
            }
        });
    }
}
