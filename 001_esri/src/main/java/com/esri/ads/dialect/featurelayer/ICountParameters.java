/*
 * Inputs for a count query: a where condition, object ids, a time filter, and an input geometry
 * with its type, spatial reference and spatial relation. It also carries output fields and a
 * distinct flag. The flag is a boxed Boolean and may be null.
 */
package com.esri.ads.dialect.featurelayer;

import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

import java.sql.Timestamp;
import java.util.List;

public interface ICountParameters {

    ICondition getWhere();

    List<Long> getObjectIds();

    List<Timestamp> getTimeFilter();

    Geometry getGeometry();

    String getGeometryType();

    SpatialReference getInSR();

    String getSpatialRel();

    List<IField> getOutFields();

    Boolean isReturnDistinctValues();
}
