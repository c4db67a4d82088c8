/*
 * Two spatial data kinds: GEOMETRY or GEOGRAPHY.
 */
package com.esri.insights.enums;

public enum SpatialDataType {
    GEOMETRY,
    GEOGRAPHY
}
