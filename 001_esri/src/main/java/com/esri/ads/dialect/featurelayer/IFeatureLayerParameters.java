/*
 * Query parameters for a feature layer. Filters: where, object ids, time, and a geometry with its
 * type, input spatial reference and relation. Output shaping: fields, geometry flag, offset,
 * precision and output spatial reference. Result modes: count, extent or ids only, and distinct
 * values. It also covers ordering, grouping, statistics, and paging by offset and record count.
 * Every flag and number is boxed and can be null.
 */
package com.esri.ads.dialect.featurelayer;

import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

import java.sql.Timestamp;
import java.util.List;

public interface IFeatureLayerParameters {

    Boolean isReturnCountOnly();

    Boolean isReturnExtentOnly();

    esriQueryMode getQueryMode();

    ICondition getWhere();

    List<Long> getObjectIds();

    List<Timestamp> getTimeFilter();

    Geometry getGeometry(); //esriGeometry

    String getGeometryType();

    SpatialReference getInSR();

    String getSpatialRel();

    List<IField> getOutFields();

    Boolean isReturnGeometry();

    Double getMaxAllowableOffset();

    Integer getGeometryPrecision();

    SpatialReference getOutSR();

    Boolean isReturnDistinctValues();

    Boolean isReturnIdsOnly();

    List<IOrderBy> getOrderByFields();

    List<String> getGroupByForStatistics();

    List<IOutStatistic> getOutStatistics();

    // Query result offsets for paging
    Integer getResultOffset();

    Integer getResultRecordCount();
}
