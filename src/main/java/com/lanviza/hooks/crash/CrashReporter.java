package com.lanviza.hooks.crash;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.hooks.uploads.PendingUploads;
import com.lanviza.network.transport.Transport;
import com.lanviza.utils.HookConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends crash reports to the server. A report is first kept on disk (PendingUploads), so one that
 * cannot be sent now is sent when the next session starts. The notes the app added
 * (SessionManager.addCrashNote) go with it.
 */
public class CrashReporter {

    private final Transport transport;
    private final String filesPath;

    public CrashReporter(Transport transport, String filesPath) {
        this.transport = transport;
        this.filesPath = filesPath;
    }

    /**
     * Makes the folder the reports are kept in.
     */
    public void init() {
        // Only the parent of the path built with no token is made.
        new File(HookConfig.buildPath(filesPath, null)).getParentFile().mkdirs();
    }

    /**
     * @param sessionToken the crashed session's token, or null without a session: the report
     *                     then waits for the next session to take it over
     */
    public void report(String sessionToken, Map<String, String> params) {
        // A copy, so the caller's map is left unchanged.
        Map<String, String> report = new HashMap<>(params);
        if (sessionToken != null) {
            report.put("sessionToken", sessionToken);
        }
        // Taking the notes clears them, so they go with this report only.
        String notes = CrashComponent.takeNotes();
        if (notes != null) {
            report.put("notes", notes);
        }
        try {
            File kept = PendingUploads.keep(filesPath, sessionToken, report);
            // Without a token the report stays on disk until CrashHandler.processPendingCrashes
            // moves it into a session.
            if (sessionToken != null) {
                PendingUploads.send(kept, report, transport);
            }
        } catch (Exception e) {
            Log.e(LogTags.Constants, "Could not keep the crash report", e);
        }
    }
}
