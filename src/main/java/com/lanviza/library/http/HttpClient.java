package com.lanviza.library.http;

/**
 * Callback of one request made by the Transport, called on the main thread: onSuccess or
 * onFailure, then onFinish. Each does nothing here, so a plain instance ignores the answer.
 */
public class HttpClient {

    /**
     * Each callback does nothing here, so a subclass overrides only the outcomes it cares about.
     */
    public void onSuccess(String responseData) {
    }

    /**
     * @param error        what failed: the connection, or the HTTP status the server answered
     * @param responseData the server's answer, or null when there is none
     */
    public void onFailure(Throwable error, String responseData) {
    }

    public void onFinish() {
    }
}
