package com.lanviza.session;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lanviza.Options;
import com.lanviza.core.SessionContext;
import com.lanviza.hooks.crash.EnvironmentChecker;
import com.lanviza.hooks.user.UserData;
import com.lanviza.library.http.RequestParams;
import com.lanviza.network.json.ParamMap;
import com.lanviza.network.transport.NetworkUtils;
import com.lanviza.utils.DeviceInfo;
import com.lanviza.utils.Encryptor;
import com.lanviza.utils.InstallIdentifier;
import com.lanviza.utils.ResponseKeys;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * create collects the device and app fields. buildRequest adds the per-session fields on top of
 * them.
 */
public class RequestBuilder {
    private final Map<String, String> params;

    private RequestBuilder() {
        params = new HashMap<>();
    }

    public static RequestBuilder create(
            Context context,
            String appToken,
            SessionContext sessionInfo,
            PackageManager packageManager,
            Set<String> permissions) {
        RequestBuilder result = new RequestBuilder();
        result.params.put(ResponseKeys.APP_TOKEN, appToken);
        result.params.put(ResponseKeys.SDK_VERSION, SessionContext.SDK_VERSION);
        result.params.put(ResponseKeys.PROTOCOL_VERSION, String.valueOf(2));
        result.params.put(ResponseKeys.PLATFORM, sessionInfo.getPlatform());
        result.params.put(ResponseKeys.OS_VERSION, sessionInfo.getOsVersion());
        result.params.put(ResponseKeys.MANUFACTURER, sessionInfo.getManufacturer());
        result.params.put(ResponseKeys.MODEL, sessionInfo.getModel());
        result.params.put(ResponseKeys.CARRIER, sessionInfo.getCarrier());
        result.params.put(ResponseKeys.LOCALE, sessionInfo.getLocale());
        result.params.put(ResponseKeys.HAS_IDENTIFIER, InstallIdentifier.hasIdentifier(context) ? "1" : "0");
        result.params.put(ResponseKeys.SCREEN_SIZE, sessionInfo.getScreenSize().toString());
        result.params.put(ResponseKeys.APP_NAME, DeviceInfo.getAppName(context));

        // The version code is sent only when a PackageManager is given.
        if (packageManager != null) {
            String packageName = DeviceInfo.getPackageName(context);
            result.params.put(ResponseKeys.APP_VERSION_CODE, String.valueOf(DeviceInfo.getVersionCode(packageManager, packageName)));
        }

        if (permissions != null) {
            // Joined in the set's iteration order, e.g. {A, B} gives "A,B".
            String permissionsString = TextUtils.join(",", permissions);
            result.params.put(ResponseKeys.PERMISSIONS, permissionsString);
        }

        String fbAppId = DeviceInfo.getFacebookAppId(context);
        if (fbAppId != null) {
            result.params.put(ResponseKeys.FACEBOOK_APP_ID, fbAppId);
        }

        return result;
    }

    /**
     * Returns a separate map, so callers cannot change the builder's base params.
     */
    public Map<String, String> copyParams() {
        return new HashMap<>(params);
    }

    public RequestParams toRequest() {
        return new RequestParams(params);
    }

    public RequestParams buildRequest(
            Context context,
            Options settings,
            Session session,
            UserData userData,
            EnvironmentChecker installTracker,
            Encryptor encryptor,
            boolean ignoredAutoUpdate) {

        ParamMap options = new ParamMap();
        RequestParams queryParameters = new RequestParams(this.params);
        // The start time is 0 if the session start time was never reset.
        queryParameters.put(ResponseKeys.START_TIME, String.valueOf(session.getStartTime()));
        queryParameters.put(ResponseKeys.NETWORK_MONITORING, NetworkUtils.isMonitoring() ? "on" : "off");
        queryParameters.put(ResponseKeys.SCREEN_CAPTURE_MODE, userData.getMode());
        boolean isFirstSession = installTracker.isFirstSession(context);
        queryParameters.put(ResponseKeys.FIRST_SESSION, isFirstSession ? "true" : "false");

        long installationTime = installTracker.getInstallTime(context);
        // An install time of 0 or less is treated as unknown, and the field is left out. Example:
        // installed 90,500 ms ago gives "90".
        if (installationTime > 0) {
            // Convert from milliseconds to number of seconds
            long secondsSinceInstall = (System.currentTimeMillis() - installationTime) / 1000;
            queryParameters.put(ResponseKeys.TIME_SINCE_INSTALL, String.valueOf(secondsSinceInstall));
        }
        String userLabel = settings.getString(ResponseKeys.USER_LABEL);
        if (userLabel != null) {
            queryParameters.put(ResponseKeys.USER_LABEL, userLabel);
        }

        // Only flags that are true appear in the options JSON. False flags are left out, not sent
        // as false.
        if (ignoredAutoUpdate || settings.getBoolean("ignore-auto-update", false)) {
            options.put("ignore-auto-update", true);
        }
        if (settings.getBoolean("blinking-dot", false)) {
            options.put("blinking-dot", true);
        }

        queryParameters.put(ResponseKeys.OPTIONS, options.toString());

        // Only marks the request as encrypted. The encryptor itself is not used here.
        if (encryptor != null) {
            queryParameters.put(ResponseKeys.ENCRYPTED, "1");
        }

        return queryParameters;
    }

}
