/*
 * Aggregate statistic kinds with lower-case names, which Jackson builds from JSON strings through
 * fromString.
 */
package com.esri.ads.dialect.featurelayer;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum esriStatisticType {
    count,
    sum,
    min,
    max,
    avg,
    stddev,
    var,
    count_distinct;

    /**
     * Matching ignores case, so "AVG" gives avg. "count_distinct" needs its underscore, and null
     * or unknown text gives null.
     */
    @JsonCreator
    public static esriStatisticType fromString(String statistic) {
        if (statistic != null) {
            for (esriStatisticType e : esriStatisticType.values()) {
                if (statistic.equalsIgnoreCase(e.toString())) {
                    return e;
                }
            }
        }
        return null;
    }
}
