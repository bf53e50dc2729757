package com.lanviza.session;

import com.lanviza.core.SessionContext;
import com.lanviza.hooks.crash.CrashListener;
import com.lanviza.modules.crash.UploadSender;
import com.lanviza.utils.HookConfig;

import java.util.TimerTask;

/**
 * Builds the callback URL each time the task runs, not at construction, from the session base URL
 * and the manual upload's external UUID.
 */
class UploadTask extends TimerTask {

    private final CrashListener uploader;
    private final SessionContext sessionInfo;

    UploadTask(CrashListener uploader, SessionContext sessionInfo) {
        this.uploader = uploader;
        this.sessionInfo = sessionInfo;
    }

    @Override
    public void run() {
        final String baseUrl = sessionInfo.getBaseUrl();
        final String externalManualUploadUuid = sessionInfo.getManualUpload().getExternalUuid();
        final String callbackUrl = HookConfig.createUrl(baseUrl, externalManualUploadUuid);
        UploadSender.send(uploader, callbackUrl);
    }
}
