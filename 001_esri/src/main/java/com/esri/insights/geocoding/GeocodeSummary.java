/*
 * Outcome of a geocoding run: the requested total, how many addresses got coordinates, and a
 * warning that GeocodeServiceImpl leaves null when the located count equals total or total is not
 * positive.
 */
package com.esri.insights.geocoding;

import com.esri.insights.api.analysis.Warning;

public final class GeocodeSummary {
    private final int total;
    private final int succeeded;
    private final Warning warning;

    public GeocodeSummary(int total, int succeeded, Warning warning) {
        this.total = total;
        this.succeeded = succeeded;
        this.warning = warning;
    }

    public int getTotal() {
        return total;
    }

    public int getSucceeded() {
        return succeeded;
    }

    public Warning getWarning() {
        return warning;
    }
}
