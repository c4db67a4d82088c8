package com.esri.ads.dialect.featurelayer;

public interface ITimeInfo {
    IField getStartTimeField();

    IField getEndTimeField();

    IField getTrackIdField();

    ITimeExportOptions getExportOptions();

    /**
     * @return As an array of long values, UTC timestamps, of size two.
     */
    long[] getTimeExtent();

    /**
     * The interval is measured in getTimeIntervalUnits.
     */
    Integer getTimeInterval();

    esriTimeUnits getTimeIntervalUnits();
}
