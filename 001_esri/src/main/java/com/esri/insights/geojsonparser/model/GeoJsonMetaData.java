/*
 * Accumulates what is learned about one group of features that share a geometry type, which may be
 * null: how many features the group has, and its fields, kept by name in first-seen order in a
 * linked map.
 */
package com.esri.insights.geojsonparser.model;

import com.esri.insights.api.fileoperations.TableField;
import com.google.common.collect.Maps;

import java.util.Map;

public class GeoJsonMetaData {

    private int totalFeatureCount = 0;

    private GeoJsonGeometryType geometryType;

    private Map<String, TableField> fieldMap;

    public GeoJsonMetaData(GeoJsonGeometryType geometryType) {
        this.geometryType = geometryType;
        this.fieldMap = Maps.newLinkedHashMap();
    }

    public void incrementFeatureCount() {
        ++totalFeatureCount;
    }

    public int getTotalFeatureCount() {
        return totalFeatureCount;
    }

    public GeoJsonGeometryType getGeometryType() {
        return geometryType;
    }

    public Map<String, TableField> getFieldMap() {
        return fieldMap;
    }

}
