// Stand-in for the product's server, for tests and the example: one app it knows.
package com.lanviza.standin;

/**
 * An app the stand-in server knows, by its app token, set up with fluent setters. Unless set, the
 * name is the token, the latest version is code 0 named "1.0" (so no update is offered), the
 * distribution status is "active", the options are empty, there is no fail code, background cap
 * or collector, and the new version can be downloaded.
 */
public final class App {

    private final String token;
    private String name;
    private int latestCode;
    private String latestVersion = "1.0";
    private String status = "active";
    private String options = "";
    private int failCode;
    private long backgroundCap = -1;
    private String collector;
    private boolean download = true;

    public App(String token) {
        this.token = token;
        this.name = token;
    }

    /**
     * Reads the command line form "TOKEN;name=Example;latest=2;version=2.0;status=active;
     * options=logcat,video;fail=N;backgroundCap=MS;collector=NAME;download=true".
     */
    public static App parse(String spec) {
        String[] parts = spec.split(";");
        App app = new App(parts[0].trim());
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("expected key=value in app: " + parts[i]);
            }
            String key = parts[i].substring(0, eq).trim();
            String value = parts[i].substring(eq + 1).trim();
            switch (key) {
                case "name": app.name(value); break;
                case "latest": app.latestCode = Integer.parseInt(value); break;
                case "version": app.latestVersion = value; break;
                case "status": app.status(value); break;
                case "options": app.options(value); break;
                case "fail": app.failCode(Integer.parseInt(value)); break;
                case "backgroundCap": app.backgroundCap(Long.parseLong(value)); break;
                case "collector": app.collector(value); break;
                case "download": app.download(Boolean.parseBoolean(value)); break;
                default: throw new IllegalArgumentException("unknown app setting: " + key);
            }
        }
        return app;
    }

    public App name(String name) {
        this.name = name;
        return this;
    }

    /**
     * The newest version: a start from an app whose version code is lower is offered it.
     */
    public App latest(int versionCode, String versionName) {
        this.latestCode = versionCode;
        this.latestVersion = versionName;
        return this;
    }

    public App status(String distributionStatus) {
        this.status = distributionStatus;
        return this;
    }

    /**
     * Comma separated options handed to every session, e.g. "logcat,video,session-length=60000".
     */
    public App options(String options) {
        this.options = options;
        return this;
    }

    /**
     * Makes every session start fail with this code (not 101, 107 or 122, which have their own
     * meaning).
     */
    public App failCode(int code) {
        if (code == 0 || code == 101 || code == 107 || code == 122) {
            throw new IllegalArgumentException("fail code " + code + " has its own meaning");
        }
        this.failCode = code;
        return this;
    }

    public App backgroundCap(long millis) {
        this.backgroundCap = millis;
        return this;
    }

    public App collector(String collector) {
        this.collector = collector;
        return this;
    }

    public App download(boolean offered) {
        this.download = offered;
        return this;
    }

    public String token() {
        return token;
    }

    public String name() {
        return name;
    }

    public int latestCode() {
        return latestCode;
    }

    public String latestVersion() {
        return latestVersion;
    }

    public String status() {
        return status;
    }

    public String options() {
        return options;
    }

    /**
     * The configured fail code, 0 when none.
     */
    public int failCode() {
        return failCode;
    }

    /**
     * The background cap in milliseconds, -1 when none.
     */
    public long backgroundCap() {
        return backgroundCap;
    }

    public String collector() {
        return collector;
    }

    public boolean download() {
        return download;
    }
}
