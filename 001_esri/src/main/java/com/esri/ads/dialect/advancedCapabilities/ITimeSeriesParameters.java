/*
 * Gives timeseries the field, grouping fields, statistics, an esriTimeInterval type, and start and
 * end times as long values.
 */
package com.esri.ads.dialect.advancedCapabilities;

import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IOutStatistic;

import java.util.List;

public interface ITimeSeriesParameters {
    IField getField();// optional
    List<IField> getGroupByFields();
    List<IOutStatistic> getStatistics();
    esriTimeInterval getTimeSeriesType();
    long getStartTime();
    long getEndTime();
}
