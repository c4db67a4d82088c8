/*
 * Describes a field's alias, type and size; nullability, length, scale and precision are boxed and
 * can be null, beside spatial reference, geometry type and extent.
 */
package com.esri.ads.dialect;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

public interface IFieldInfo {
    String getAlias();

    esriFieldType getType();

    Boolean getNullable();

    Integer getLength();

    Integer getScale();

    Integer getPrecision();

    SpatialReference getSpatialReference();

    esriGeometryType getGeometryType();

    Envelope getExtent();
}
