package com.lanviza.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.library.http.HttpClient;
import com.lanviza.library.http.RequestParams;
import com.lanviza.network.transport.Transport;
import com.lanviza.update.KnownVersionState;
import com.lanviza.utils.ResponseKeys;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps access to Android shared preferences for session related data,
 * like session options, tester credentials and previous session tokens
 */
public class SessionPreferences {

    public static final String PREFS_NAME = "lanviza.preferences";
    private static final String ENDPOINT_PREFS_NAME = "lanviza.endpoint";
    private static final String AUTOUPDATE_PREFS_NAME = "lanviza.autoupdate";
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    private final SharedPreferences prefs;

    private final int projectId;
    private final int buildId;
    private final String baseUrl;
    private final String serverEndpoint;

    private int testerId;
    private String secret = "";
    private String options;

    public SessionPreferences(
            Context context,
            JSONObject appInfo,
            String baseUrl) throws JSONException {

        // Mode 0 is MODE_PRIVATE.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
        this.projectId = appInfo.optInt("project", -1);
        this.buildId = appInfo.optInt("build", -1);
        this.serverEndpoint = appInfo.optString("serverEndpoint", "");
        this.baseUrl = baseUrl;
        // Saved options count only if they were saved for this same build. Options in appInfo then
        // replace them and are stored with the build id. Without them the stored copy is removed,
        // but this.options keeps the loaded value for this instance.
        this.options = loadSavedOptions();

        if (appInfo.has("options")) {
            this.options = appInfo.getString("options");
            saveOptions(this.options);
        } else {
            clearOptions();
        }

        // The saved credentials are loaded, and replaced when appInfo carries new ones. A
        // credentials object without testerId or secret throws JSONException.
        testerId = prefs.getInt("testerId", 0);
        secret = prefs.getString("secret", "");
        if (appInfo.has("credentials")) {
            JSONObject credentials = appInfo.getJSONObject("credentials");
            testerId = credentials.getInt("testerId");
            secret = credentials.getString("secret");
            saveCredentials(testerId, secret);
        }
    }

    private String loadSavedOptions() {
        final SharedPreferences prefs = this.prefs();
        final int savedBuild = prefs.getInt("buildId", -1);
        // The -1 check stops a match when appInfo has no build and nothing was saved, since both
        // would be -1.
        if (savedBuild != -1 && savedBuild == this.buildId) {
            return prefs.getString("options", "");
        } else {
            return "";
        }
    }

    /**
     * Ignores the build check and returns null when nothing was saved, unlike loadSavedOptions,
     * which returns "".
     */
    public static String getSavedOptions(Context context) {
        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
        return prefs.getString("options", null);
    }

    public static int getSavedTesterId(Context context) {
        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
        return prefs.getInt("testerId", 0);
    }

    /**
     * A stored endpoint with no expiry never expires. An expiry that cannot be parsed falls back
     * to defaultValue.
     */
    public static String getEndpoint(Context context, String defaultValue) {
        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(ENDPOINT_PREFS_NAME, 0);

        String endpoint = prefs.getString(ResponseKeys.ENDPOINT, defaultValue);
        String expiry = prefs.getString(ResponseKeys.ENDPOINT_EXPIRY, null);

        if (expiry == null) {
            return endpoint;
        }

        try {
            Date expiryDate = DATE_FORMAT.parse(expiry);
            Date today = new Date();

            // The parsed date is the start of the expiry day in local time, so the endpoint is
            // already dropped during that day.
            return (today.after(expiryDate)) ? defaultValue : endpoint;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static void saveEndpoint(Context context, String endpoint, String expiry) {
        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(ENDPOINT_PREFS_NAME, 0);
        final SharedPreferences.Editor editor = prefs.edit();
        // apply writes asynchronously, while the other writers here use commit.
        editor.putString(ResponseKeys.ENDPOINT, endpoint).putString(ResponseKeys.ENDPOINT_EXPIRY, expiry).apply();
    }

    private SharedPreferences prefs() {
        return this.prefs;
    }

    private static String getAutoUpdateInfo(Context context) {
        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(AUTOUPDATE_PREFS_NAME, 0);
        return prefs.getString("autoUpdateInfo", null);
    }

    public static void saveAutoUpdateInfo(Context context, long lastKnownVersion) {
        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(AUTOUPDATE_PREFS_NAME, 0);
        KnownVersionState info = new KnownVersionState(lastKnownVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("autoUpdateInfo", info.toJson());
        editor.commit();
    }

    /**
     * Writes "{}" rather than removing the key, so getAutoUpdateInfo returns "{}" instead of null
     * afterwards.
     */
    public static void clearAutoUpdateInfo(Context context) {
        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(AUTOUPDATE_PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("autoUpdateInfo", "{}");
        editor.commit();
    }

    public static Long getLastVersionCode(Context context) {
        // getAutoUpdateInfo returns null if nothing was ever saved, and that null is passed to
        // fromJson as is.
        return KnownVersionState.fromJson(getAutoUpdateInfo(context)).getKnownVersion();
    }

    public void saveCredentials(int testerId, String secret) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putInt("testerId", testerId);
        editor.putString("secret", secret);
        editor.commit();
    }

    public void saveOptions(String options) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putString("options", options);
        editor.putInt("buildId", this.buildId);
        editor.commit();
    }

    public void clearOptions() {
        prefs().edit().remove("options").commit();
    }

    public String getOptions() {
        return this.options;
    }

    public boolean containsOption(String option) {
        // Matching is exact on each comma-separated token, with no trimming. For "a, b", "a"
        // matches and "b" does not, because the token is " b".
        String[] split = getOptions().split(",");
        if (split == null) {
            return false;
        } else {
            for (String s : split) {
                if (s.equals(option)) {
                    return true;
                }
            }
            return false;
        }
    }

    public int getProjectId() {
        return this.projectId;
    }

    public int getBuildId() {
        return this.buildId;
    }

    public int getTesterId() {
        return this.testerId;
    }

    public String getSecret() {
        return this.secret;
    }

    public String getServerEndpoint() {
        return this.serverEndpoint;
    }

    public void endSession(String sessionToken) {
        Transport sender = new Transport(baseUrl);
        RequestParams request = new RequestParams();
        request.put("sessionToken", sessionToken);
        request.put("endTime", String.valueOf(System.currentTimeMillis()));
        sender.endSession(request, new HttpClient());
    }


    /**
     * The key is scoped per app token, and a null token uses the shared key. The value is removed
     * on read, so a second call returns null.
     */
    public String consumePreviousSessionToken(String appToken) {
        String key = "previousSessionToken";
        if (appToken != null) {
            key += appToken;
        }
        String token = prefs().getString(key, null);
        SharedPreferences.Editor editor = prefs().edit();
        editor.remove(key);
        editor.commit();
        return token;
    }

    public void savePreviousSessionToken(String previousSessionToken, String appToken) {
        String key = "previousSessionToken";
        if (appToken != null) {
            key += appToken;
        }
        SharedPreferences.Editor editor = prefs().edit();
        editor.putString(key, previousSessionToken);
        editor.commit();
    }

}
