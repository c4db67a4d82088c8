/*
 * Measures elapsed wall-clock time from creation with System.nanoTime, reporting whole
 * milliseconds or an ISO-8601 duration string.
 */
package com.esri.insights.utils;

import java.time.Duration;

public final class Timer {
    final long starts = System.nanoTime();

    private Timer() {
    }

    public static Timer start() {
        return new Timer();
    }

    public long elapsedMillis() {
        return (System.nanoTime() - starts) / 1_000_000;
    }

    public String elapsed() {
        // ISO-8601 duration, e.g. "PT1.234S"
        return Duration.ofMillis(elapsedMillis()).toString();
    }
}
