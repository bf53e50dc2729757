package com.lanviza;

/**
 * The tag of every line the library writes to the Android log.
 */
public class LogTags {
    /**
     * One tag for all output, so filtering the log by it shows everything the library writes.
     */
    public static final String Constants = "Lanviza";
}
