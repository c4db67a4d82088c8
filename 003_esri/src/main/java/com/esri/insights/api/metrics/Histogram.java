/*
 * Runs a task under timing, tagged with label values.
 */
package com.esri.insights.api.metrics;

public interface Histogram {

    void time(Runnable runnable, String... labelValues);

}
