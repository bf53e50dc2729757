/*
 * Measures wall-clock time elapsed since creation or the last restart, in milliseconds or
 * converted to a given unit.
 */
package com.lanviza.utils;

import java.util.concurrent.TimeUnit;

public class Stopwatch {
    long startTime;

    public static Stopwatch start() {
        return new Stopwatch();
    }

    private Stopwatch() {
        restart();
    }

    public Stopwatch restart() {
        startTime = System.currentTimeMillis();
        return this;
    }

    public long elapsedMillis() {
        // Uses currentTimeMillis, so a change to the system clock can skew the result or make it
        // negative.
        return System.currentTimeMillis() - startTime;
    }

    public long elapsed(TimeUnit desiredUnit) {
        return desiredUnit.convert(elapsedMillis(), TimeUnit.MILLISECONDS);
    }
}
