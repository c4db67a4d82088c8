/*
 * Immutable goodness-of-fit results: R², plus adjusted R² and Durbin-Watson when they were
 * computed.
 */
package com.esri.insights.tools.regression;

public final class RegressionStats {

    private final double r2;
    private final Double r2Adj;
    private final Double durbinWatson;

    /**
     * Leaves adjusted R² and Durbin-Watson null, so their getters return null; r2 is unboxed and
     * must not be null.
     */
    RegressionStats(Double r2) {
        this.r2 = r2;
        this.r2Adj = null;
        this.durbinWatson = null;
    }

    RegressionStats(Double r2, Double r2Adj, Double durbinWatson) {
        this.r2 = r2;
        this.r2Adj = r2Adj;
        this.durbinWatson = durbinWatson;
    }

    public double getR2() {
        return r2;
    }

    public Double getR2Adj() {
        return r2Adj;
    }

    public Double getDurbinWatson() {
        return durbinWatson;
    }
}
