/*
 * Holds the raw text parameters of a summary-bins request. They are filled through chained setters
 * that each return this, and read back through the ISummaryBinsParameters getters. Only boxSize is
 * converted when set, to a Double. Every other value stays the exact text it was given, neither
 * parsed nor checked here.
 */
package com.esri.ads2.arcgis;

import com.esri.ads.dialect.featurelayer.ISummaryBinsParameters;
import com.esri.ads.util.WebUtil;

/**
 * The text parameters of a request for summary bins: square bins of boxSize over the matching
 * features, with the out statistics of each bin.
 */
public class SummaryBinsParameters implements ISummaryBinsParameters {

    private String where;
    private String geometry;
    private String geometryType;
    private String inSR;
    private String spatialRel;
    private String outSR;
    private String outStatistics;
    /**
     * Unlike the other fields, this one is kept as a number, and it is null when no size was
     * given.
     */
    private Double boxSize;

    public SummaryBinsParameters setWhere(String where) {
        this.where = where;
        return this;
    }

    public SummaryBinsParameters setGeometry(String geometry) {
        this.geometry = geometry;
        return this;
    }

    public SummaryBinsParameters setGeometryType(String geometryType) {
        this.geometryType = geometryType;
        return this;
    }

    public SummaryBinsParameters setInSR(String inSR) {
        this.inSR = inSR;
        return this;
    }

    public SummaryBinsParameters setSpatialRel(String spatialRel) {
        this.spatialRel = spatialRel;
        return this;
    }

    public SummaryBinsParameters setOutSR(String outSR) {
        this.outSR = outSR;
        return this;
    }

    public SummaryBinsParameters setOutStatistics(String outStatistics) {
        this.outStatistics = outStatistics;
        return this;
    }

    public SummaryBinsParameters setBoxSize(String boxSize) {
        // Text that WebUtil.isBlank reports as blank gives null. Anything else is trimmed and
        // parsed, so " 250 " becomes 250.0. Non-numeric text such as "abc" makes Double.valueOf
        // throw NumberFormatException, and the field keeps its previous value.
        this.boxSize = WebUtil.isBlank(boxSize) ? null : Double.valueOf(boxSize.trim());
        return this;
    }

    @Override
    public String getWhere() {
        return where;
    }

    @Override
    public String getGeometry() {
        return geometry;
    }

    @Override
    public String getGeometryType() {
        return geometryType;
    }

    @Override
    public String getInSR() {
        return inSR;
    }

    @Override
    public String getSpatialRel() {
        return spatialRel;
    }

    @Override
    public String getOutSR() {
        return outSR;
    }

    @Override
    public String getOutStatistics() {
        return outStatistics;
    }

    @Override
    public Double getBoxSize() {
        return boxSize;
    }
}
