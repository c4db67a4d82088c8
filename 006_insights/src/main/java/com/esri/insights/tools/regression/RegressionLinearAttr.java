/*
 * Immutable holder pairing the intercept and slope of a single-predictor linear fit with its
 * regression statistics.
 */
package com.esri.insights.tools.regression;

public final class RegressionLinearAttr {

    private final double intercept;
    private final double slope;
    private final RegressionStats regressionStats;

    /**
     * The boxed arguments are unboxed into primitive fields, so a null intercept or slope throws
     * NullPointerException here.
     */
    public RegressionLinearAttr(Double intercept, Double slope, RegressionStats regressionStats) {
        this.intercept = intercept;
        this.slope = slope;
        this.regressionStats = regressionStats;
    }

    public double getIntercept() {
        return intercept;
    }

    public double getSlope() {
        return slope;
    }

    public RegressionStats getRegressionStats() {
        return regressionStats;
    }
}
