/*
 * Bundles the outputs of StatsUtils.generateMatrix. It holds the coefficient vector and the
 * inverse of X^T X for the raw fit, the same pair for the fit on the Z-prefixed columns, both y
 * means and the row count. The Z matrices are null when the Z normal matrix is singular, so
 * callers must check them before use.
 */
package com.esri.insights.regression;

import org.apache.commons.math3.linear.RealMatrix;

public class RegressionQueryResults {

    private final int totalCount;
    private final double ymean;
    /**
     * Single-column matrix: row 0 holds the intercept and row i holds the coefficient for
     * predictor i, or for power i in a polynomial fit.
     */
    private final RealMatrix coeffMatrix;
    private final RealMatrix xtxInverse;
    private final double zymean;
    private final RealMatrix zcoeffMatrix;
    private final RealMatrix zxtxInverse;

    public RegressionQueryResults(RealMatrix coeffMatrix, RealMatrix xtxInverse, RealMatrix zcoeffMatrix,
                                  RealMatrix zxtxInverse, double ymean, double zymean, int totalCount) {
        this.coeffMatrix = coeffMatrix;
        this.xtxInverse = xtxInverse;
        this.zcoeffMatrix = zcoeffMatrix;
        this.zxtxInverse = zxtxInverse;
        this.ymean = ymean;
        this.zymean = zymean;
        this.totalCount = totalCount;
    }

    public RealMatrix getXtxInverse() {
        return xtxInverse;
    }

    public RealMatrix getZXtxInverse() { return zxtxInverse; }

    public RealMatrix getCoeffMatrix() {
        return coeffMatrix;
    }

    public RealMatrix getZCoeffMatrix() { return zcoeffMatrix; }

    public double getYmean() {
        return ymean;
    }

    public double getZYmean() { return zymean; }

    public int getTotalCount() {
        return totalCount;
    }
}
