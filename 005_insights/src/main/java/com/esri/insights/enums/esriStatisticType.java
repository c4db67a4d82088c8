/*
 * Statistic kinds with lowercase names, plus exceedsLimit and any entries.
 */
package com.esri.insights.enums;

public enum esriStatisticType {
    count, sum, min, max, avg, stddev, var, count_distinct,
    exceedsLimit,
    any
}
