/*
 * Pairs a maximum feature count for a geoprocessing service with the error code to raise when a
 * dataset exceeds it.
 */
package com.esri.insights.gp.dsl;

import com.esri.insights.api.Errors;

import java.util.Objects;

public class GPServiceLimit {
    private long featureLimit;
    private Errors errorCode;

    public GPServiceLimit(long featureLimit, Errors errorCode) {
        this.featureLimit = featureLimit;
        // A null error code fails at construction with NullPointerException.
        this.errorCode = Objects.requireNonNull(errorCode);
    }

    public long getFeatureLimit() {
        return featureLimit;
    }

    public Errors getErrorCode() {
        return errorCode;
    }
}
