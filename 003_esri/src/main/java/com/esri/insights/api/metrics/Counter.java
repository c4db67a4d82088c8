/*
 * Increments a metric count for one set of label values.
 */
package com.esri.insights.api.metrics;

public interface Counter {
    void increment(String... labelValues);
}
