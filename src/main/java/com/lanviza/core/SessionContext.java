package com.lanviza.core;

import android.os.Build;

import com.lanviza.events.EventQueue;
import com.lanviza.hooks.uploads.PendingUploads;
import com.lanviza.masking.ViewFilter;
import com.lanviza.network.transport.Transport;
import com.lanviza.network.transport.TransportFactory;
import com.lanviza.session.Session;
import com.lanviza.session.SessionPreferences;
import com.lanviza.settings.Settings;
import com.lanviza.utils.Encryptor;

import org.json.JSONObject;

import java.util.Locale;

/**
 * What the library's parts know of the running session, its app and its device. SessionManager
 * implements it.
 */
public interface SessionContext {

    String SDK_VERSION = "20200227-2cbc4f3-1.9.30";

    boolean isCrashHandlerInstalled();

    /**
     * Null until the server answered a start.
     */
    SessionPreferences getSessionInfo();

    Session getSession();

    String getFilesPath();

    JSONObject getDeviceData();

    boolean isSessionRunning();

    long getSessionStartTime();

    String getSessionUrl();

    String getUserId();

    String getCurrentActivityName();

    String getEndpointUrl();

    String getAppToken();

    String getBuildType();

    String getVersionCode();

    String getVersionName();

    String getDeviceId();

    String getAndroidId();

    String getStoredVersionCode();

    Settings getSettings();

    TransportFactory getTransportFactory();

    EventQueue getEventQueue();

    Transport getTransport();

    ViewFilter getViewFilter();

    JSONObject getUserAttributes();

    Encryptor getEncryptor();

    /**
     * The email the tester last gave in the feedback form, or null.
     */
    String getTesterEmail();

    /**
     * The endpoint the crash upload task sends this session's kept crash reports to.
     */
    default String getBaseUrl() {
        // The endpoint url itself, unless an implementation overrides this.
        return getEndpointUrl();
    }

    /**
     * The crash reports kept for this session.
     */
    default PendingUploads getManualUpload() {
        // getSession() must not be null when this is called.
        return PendingUploads.forSession(getFilesPath(), getSession().getToken());
    }

    default String getPlatform() {
        return "android";
    }

    default String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    default String getManufacturer() {
        return Build.MANUFACTURER;
    }

    default String getModel() {
        return Build.MODEL;
    }

    /**
     * The Locale's toString form, with an underscore, as in "en_US".
     */
    default String getLocale() {
        return Locale.getDefault().toString();
    }

    default String getCarrier() {
        // Null when the device data has no carrier, while getScreenSize gives an empty string
        // instead.
        return getDeviceData().optString("carrier", null);
    }

    default String getScreenSize() {
        return getDeviceData().optString("screenSize", "");
    }

    default String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * The version name, not the version code.
     */
    default String getAppVersion() {
        return getVersionName();
    }

    default String getScreenName() {
        return getCurrentActivityName();
    }

    default JSONObject getDeviceDetails() {
        return getDeviceData();
    }

    /**
     * Null before the server answered a start, since getSessionInfo is null until then.
     */
    default Integer getBuildId() {
        return getSessionInfo() != null ? getSessionInfo().getBuildId() : null;
    }

    default Integer getProjectId() {
        return getSessionInfo() != null ? getSessionInfo().getProjectId() : null;
    }
}
