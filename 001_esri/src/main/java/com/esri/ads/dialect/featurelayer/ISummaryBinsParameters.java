/*
 * Inputs for summary binning, mostly held as plain strings rather than typed objects, plus a
 * numeric box size.
 */
package com.esri.ads.dialect.featurelayer;

public interface ISummaryBinsParameters {

    String getWhere();

    String getGeometry();

    String getGeometryType();

    String getInSR();

    String getSpatialRel();

    String getOutSR();

    String getOutStatistics();

    Double getBoxSize();
}
