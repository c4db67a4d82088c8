/*
 * Immutable bundle of the coefficient matrix, y mean and row count that one regression query run
 * returns.
 */
package com.esri.insights.tools.regression;

import org.apache.commons.math3.linear.RealMatrix;

/**
 * Represents combination of data returned from queries.
 */
public final class RegressionQueryResults {
    private final RealMatrix coeffMatrix;
    private final double yMean;
    private final int totalCount;

    /**
     * Only code in this package can build it; yMean is unboxed, so passing null throws
     * NullPointerException.
     */
    RegressionQueryResults(RealMatrix coeffMatrix, Double yMean, int totalCount) {
        this.coeffMatrix = coeffMatrix;
        this.yMean = yMean;
        this.totalCount = totalCount;
    }

    public RealMatrix getCoeffMatrix() {
        return coeffMatrix;
    }

    public double getyMean() {
        return yMean;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
