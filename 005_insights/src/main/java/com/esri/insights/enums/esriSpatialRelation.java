/*
 * Spatial relationships that can be tested between two geometries, such as intersects or within.
 */
package com.esri.insights.enums;

public enum esriSpatialRelation {
    esriSpatialRelIntersects,
    esriSpatialRelContains,
    esriSpatialRelCrosses,
    esriSpatialRelOverlaps,
    esriSpatialRelTouches,
    esriSpatialRelWithin
}
