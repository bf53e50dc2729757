package com.lanviza.modules.crash;

import com.lanviza.hooks.crash.CrashHandler;
import com.lanviza.hooks.crash.CrashListener;
import com.lanviza.hooks.uploads.PendingUploads;
import com.lanviza.network.transport.Transport;

/**
 * Sends the crash reports kept for one session, for the crash upload task.
 */
public class UploadSender {

    /**
     * @param uploader    nothing is sent unless crash reporting is on for it
     * @param callbackUrl the endpoint followed by the session's token (HookConfig.createUrl), or
     *                    null when there is no session
     */
    public static void send(CrashListener uploader, String callbackUrl) {
        String filesPath = CrashHandler.filesPath();
        if (callbackUrl == null || filesPath == null || !CrashHandler.isInstalledFor(uploader)) {
            return;
        }
        int slash = callbackUrl.lastIndexOf('/');
        String endpoint = callbackUrl.substring(0, slash + 1);
        String sessionToken = callbackUrl.substring(slash + 1);
        PendingUploads.forSession(filesPath, sessionToken).sendAll(new Transport(endpoint));
    }
}
