/*
 * Time offset amount, its units and a cumulative flag. The offset and the flag are boxed and may
 * be null.
 */
package com.esri.ads.dialect.featurelayer;

public interface ITimeExportOptions {
    Integer getTimeOffset();

    esriTimeUnits getTimeOffsetUnits();

    Boolean isTimeDataCumulative();
}
