package com.lanviza.network.transport;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.library.http.HttpClient;
import com.lanviza.library.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Makes the library's calls to its server: each is a form-encoded POST to the endpoint plus the
 * call's path, made on a background thread. The callback is called on the main thread.
 */
public class Transport {

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "lanviza-transport");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String endpoint;

    /**
     * When set, event batches name this collector, which the server hands them to.
     */
    public String collector;

    public Transport(String endpoint) {
        this.endpoint = endpoint.endsWith("/") ? endpoint : endpoint + "/";
    }

    public void startSession(RequestParams params, HttpClient callback) {
        post("session/start", params, callback);
    }

    public void sendEvents(String version, String sessionToken, String data, HttpClient callback) {
        sendEventsWithCollector(version, sessionToken, null, data, callback);
    }

    public void sendEventsWithCollector(String version, String sessionToken, String collector, String data, HttpClient callback) {
        RequestParams params = new RequestParams();
        params.put("version", version);
        params.put("sessionToken", sessionToken);
        params.put("collector", collector);
        params.put("data", data);
        post("session/events", params, callback);
    }

    public void sendScreenshot(RequestParams params, HttpClient callback) {
        post("session/screenshot", params, callback);
    }

    public void sendFeedback(RequestParams params, HttpClient callback) {
        post("session/feedback", params, callback);
    }

    public void sendCrashReport(RequestParams params, HttpClient callback) {
        post("session/crash", params, callback);
    }

    public void sendFile(RequestParams params, HttpClient callback) {
        post("session/file", params, callback);
    }

    public void sendAudio(RequestParams params, HttpClient callback) {
        post("session/audio", params, callback);
    }

    public void endSession(RequestParams params, HttpClient callback) {
        post("session/end", params, callback);
    }

    public void getDistributionStatus(RequestParams params, HttpClient callback) {
        post("distribution/status", params, callback);
    }

    /**
     * Downloads url into target; onSuccess gets the file's path. progress, when given, hears the
     * bytes read so far and the total length (-1 when unknown), on the download's thread.
     */
    public static void download(final String url, final File target, final Progress progress, final HttpClient callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = open(url);
                    int status = connection.getResponseCode();
                    if (status / 100 != 2) {
                        deliver(callback, null, new IOException("HTTP " + status + " from " + url), null);
                        return;
                    }
                    long total = connection.getContentLength();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[16384];
                        long read = 0;
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            read += n;
                            if (progress != null) {
                                progress.onProgress(read, total);
                            }
                        }
                    }
                    deliver(callback, target.getAbsolutePath(), null, null);
                } catch (Throwable t) {
                    deliver(callback, null, t, null);
                }
            }
        });
    }

    public interface Progress {
        void onProgress(long bytesRead, long totalBytes);
    }

    private void post(final String path, final RequestParams params, final HttpClient callback) {
        final String url = endpoint + path;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String response = null;
                try {
                    HttpURLConnection connection = open(url);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    byte[] body = params.encode().getBytes("UTF-8");
                    connection.setFixedLengthStreamingMode(body.length);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                    int status = connection.getResponseCode();
                    boolean ok = status / 100 == 2;
                    response = read(ok ? connection.getInputStream() : connection.getErrorStream());
                    if (ok) {
                        deliver(callback, response, null, null);
                    } else {
                        deliver(callback, null, new IOException("HTTP " + status + " from " + url), response);
                    }
                } catch (Throwable t) {
                    Log.d(LogTags.Constants, "Request to " + url + " failed: " + t);
                    deliver(callback, null, t, response);
                }
            }
        });
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static void deliver(final HttpClient callback, final String success, final Throwable error, final String errorResponse) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (error == null) {
                        callback.onSuccess(success);
                    } else {
                        callback.onFailure(error, errorResponse);
                    }
                } finally {
                    callback.onFinish();
                }
            }
        });
    }
}
