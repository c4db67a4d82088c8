/*
 * Records labeled durations for one request, read later by ServerTimingHeaderUtil through the
 * package-visible metrics and start fields. Each label gets a running sequence prefix, so repeated
 * labels stay distinct, as in "0#query" and "1#query". A metric is listed only if its task returns
 * normally. If the task throws, close still runs, but the metric is dropped.
 */
package com.esri.insights.api.metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

// not thread safe
public class ServerTimingImpl implements ServerTiming {
    /**
     * Not synchronized. Concurrent time calls could repeat a number or corrupt the list.
     */
    private int seq;
    final List<Metric> metrics = new ArrayList<>();
    final long start = System.nanoTime();

    @Override
    public void time(String label, Runnable timeable) {
        try (var metric = new Metric(getLabel(label))) {
            timeable.run();
            // The metric is added before close, which is the step that sets duration. That works
            // because the list holds the same object that close then updates.
            metrics.add(metric);
        }
    }

    @Override
    public <T> T time(String label, Supplier<T> timeable) {
        try (var metric = new Metric(getLabel(label))) {
            var result = timeable.get();
            metrics.add(metric);
            return result;
        }
    }

    @Override
    public <T> T time(Function<T, String> label, Supplier<T> timeable) {
        try (var metric = new Metric()) {
            var result = timeable.get();
            metrics.add(metric);
            // The label and its sequence number are assigned only after the task runs, so any
            // nested time calls inside it get lower numbers than this one. The measured duration
            // includes label.apply.
            metric.label = getLabel(label.apply(result));
            return result;
        }
    }

    private String getLabel(String label) {
        return seq++ + "#" + label;
    }

    static class Metric implements AutoCloseable {
        private final long start;
        String label;
        long duration;

        private Metric(String label) {
            start = System.nanoTime();
            this.label = label;
        }

        public Metric() {
            this.start = System.nanoTime();
        }

        @Override
        public void close() {
            duration = System.nanoTime() - start;
        }
    }
}
