package com.lanviza.utils;

/**
 * Where the crash reporting keeps its files, and the links it makes.
 */
public class HookConfig {

    /**
     * The folder of the crash reports kept for a session, under the app's files folder; reports
     * made without a session token go to the "anonymous" folder.
     */
    public static String buildPath(String filesPath, String sessionToken) {
        // Example: "files" and token "abc" give "files/lanviza-crashes/abc".
        return filesPath + "/lanviza-crashes/" + (sessionToken != null ? sessionToken : "anonymous");
    }

    /**
     * The address of the upload with the given id under baseUrl, or null when either is missing.
     */
    public static String createUrl(String baseUrl, String uuid) {
        if (baseUrl == null || uuid == null) {
            return null;
        }
        // "base" and "base/" with "7" both give "base/7".
        return (baseUrl.endsWith("/") ? baseUrl : baseUrl + "/") + uuid;
    }
}
