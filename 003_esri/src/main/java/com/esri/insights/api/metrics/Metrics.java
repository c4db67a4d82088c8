/*
 * Holds process-wide factories for counters and histograms, which start as no-op creators until
 * initCounter or initHistogram installs real ones. Each counter or histogram call asks whichever
 * creator is installed at that moment, so instruments made before initialization stay no-op for
 * good. Call the init methods first, before any static fields elsewhere build instruments.
 */
package com.esri.insights.api.metrics;

import java.util.Objects;

public final class Metrics {

    public static final NoopCounterCreator NOOP_COUNTER_CREATOR = new NoopCounterCreator();
    public static final NoopHistogramCreator NOOP_HISTOGRAM_CREATOR = new NoopHistogramCreator();
    /**
     * Static and unsynchronized, so a swap during startup races with concurrent creation.
     */
    private static CounterCreator counterCreator = NOOP_COUNTER_CREATOR;
    private static HistogramCreator histogramCreator = NOOP_HISTOGRAM_CREATOR;
    /**
     * Bucket bounds used by the three-argument histogram overload, in ascending order.
     */
    private static final double[] HISTOGRAM_DEFAULT_BUCKETS = {0.005, 0.01, 0.025, 0.05, 0.075, 0.1, 0.25, 0.5, 0.75, 1.0, 2.5, 5.0, 7.5, 10.0};

    private Metrics() {
    }

    public static void initCounter(CounterCreator counterCreator) {
        // Passing null resets to the no-op creator instead of storing null, so counter() never
        // hits a null creator.
        Metrics.counterCreator = Objects.requireNonNullElse(counterCreator, NOOP_COUNTER_CREATOR);
    }

    public static void initHistogram(HistogramCreator histogramCreator) {
        Metrics.histogramCreator = Objects.requireNonNullElse(histogramCreator, NOOP_HISTOGRAM_CREATOR);
    }

    public static Histogram histogram(String name, String help, String... labelNames) {
        return histogram(name, help, HISTOGRAM_DEFAULT_BUCKETS, labelNames);
    }

    /**
     * Buckets and label names pass straight through, with no checks, to the installed creator.
     */
    public static Histogram histogram(String name, String help, double[] buckets, String... labelNames) {
        return histogramCreator.create(name, help, buckets, labelNames);
    }

    public static Counter counter(String name, String help, String... labelNames) {
        return counterCreator.create(name, help, labelNames);
    }

    @FunctionalInterface
    public interface HistogramCreator {
        Histogram create(String name, String help, double[] buckets, String... labelNames);
    }

    @FunctionalInterface
    public interface CounterCreator {
        Counter create(String name, String help, String... labelNames);
    }

    private static class NoopCounterCreator implements CounterCreator {
        @Override
        public Counter create(String name, String help, String... labelNames) {
            // The no-op counter ignores every increment.
            return labelValues -> {
            };
        }
    }

    private static class NoopHistogramCreator implements HistogramCreator {
        @Override
        public Histogram create(String name, String help, double[] buckets, String... labelNames) {
            // The no-op histogram still runs the task, so timed code executes whether or not
            // metrics are set up.
            return (runnable, labelValues) -> runnable.run();
        }
    }
}
