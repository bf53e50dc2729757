package com.lanviza.hooks.uploads;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.library.http.HttpClient;
import com.lanviza.library.http.RequestParams;
import com.lanviza.network.transport.Transport;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.HookConfig;

import org.json.JSONObject;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Crash reports kept on disk until the server has them, one JSON file each, in a folder per
 * session token under the app's files folder (HookConfig.buildPath). A report is kept before it
 * is sent and deleted once the server took it, so one that could not be sent, or whose process
 * died first, is sent again later. A report already on its way is not sent again until that send
 * has failed.
 */
public class PendingUploads {

    private static final String SUFFIX = ".json";

    /**
     * Paths whose send has not answered yet, shared by every instance and thread. A failed add is
     * what stops a second send of the same report.
     */
    private static final Set<String> SENDING = Collections.synchronizedSet(new HashSet<String>());

    private final File folder;

    private PendingUploads(File folder) {
        this.folder = folder;
    }

    /**
     * The reports kept for the session of the token.
     */
    public static PendingUploads forSession(String filesPath, String sessionToken) {
        return new PendingUploads(new File(HookConfig.buildPath(filesPath, sessionToken)));
    }

    /**
     * The token the server knows these reports' session by, or null for the reports kept
     * without a session, which are not sent until a session takes them over.
     */
    public String getExternalUuid() {
        // Rebuilds the no-session folder from this folder's grandparent. That holds only while
        // buildPath puts each session folder two levels below the files path.
        return folder.equals(new File(HookConfig.buildPath(folder.getParentFile().getParent(), null)))
                ? null : folder.getName();
    }

    /**
     * Writes the report into the folder of its session and returns the file.
     */
    public static File keep(String filesPath, String sessionToken, Map<String, String> report) throws Exception {
        // A random name per report, so reports never overwrite each other. The suffix is what
        // sendAll picks up.
        File file = new File(HookConfig.buildPath(filesPath, sessionToken), UUID.randomUUID() + SUFFIX);
        FileUtils.writeFile(file.getAbsolutePath(), new JSONObject(report).toString().getBytes("UTF-8"));
        return file;
    }

    /**
     * Sends a kept report, unless it is already on its way; the file goes once the server took it.
     */
    public static void send(final File file, Map<String, String> report, Transport transport) {
        final String path = file.getAbsolutePath();
        if (!SENDING.add(path)) {
            return;
        }
        transport.sendCrashReport(new RequestParams(report), new HttpClient() {
            @Override
            public void onSuccess(String responseData) {
                // The file goes before the path is released, so a flush running meanwhile cannot
                // find it unsent and send it a second time.
                file.delete();
                SENDING.remove(path);
            }

            @Override
            public void onFailure(Throwable error, String responseData) {
                // Released so the next flush sends the report again.
                SENDING.remove(path);
                Log.w(LogTags.Constants, "Crash report " + file.getName() + " stays on disk: " + error);
            }
        });
    }

    /**
     * Sends the reports kept for every session.
     */
    public static void flush(String filesPath, Transport transport) {
        if (filesPath == null) {
            return;
        }
        // The folders next to the no-session folder, one per session token. The no-session folder
        // is listed too, and sendAll skips it.
        File[] sessions = new File(HookConfig.buildPath(filesPath, null)).getParentFile().listFiles();
        if (sessions == null) {
            return;
        }
        for (File session : sessions) {
            new PendingUploads(session).sendAll(transport);
        }
    }

    /**
     * Sends the reports of this folder, unless they wait for a session.
     */
    public void sendAll(Transport transport) {
        // listFiles gives null for a folder that does not exist, which sends nothing.
        File[] reports = getExternalUuid() == null ? null : folder.listFiles();
        if (reports == null) {
            return;
        }
        for (File file : reports) {
            if (!file.getName().endsWith(SUFFIX)) {
                continue;
            }
            try {
                JSONObject json = new JSONObject(FileUtils.readFile(file.getAbsolutePath()));
                Map<String, String> report = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // keep writes only string values, so each value reads back as the string it
                    // was.
                    report.put(key, json.getString(key));
                }
                send(file, report, transport);
            } catch (Exception e) {
                // An unreadable report stays on disk and is tried again at every flush.
                Log.e(LogTags.Constants, "Could not read the crash report " + file, e);
            }
        }
    }
}
