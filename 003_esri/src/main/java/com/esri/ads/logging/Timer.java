package com.esri.ads.logging;

/**
 * Measures the time since it was created.
 */
public class Timer {

    private final long start = System.nanoTime();

    public long durationInMillis() {
        return (System.nanoTime() - start) / 1_000_000L;
    }
}
