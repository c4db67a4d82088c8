/*
 * Converts a WKT string into a FeatureClass spatial reference.
 */
package com.esri.insights;

public interface WktImporter {
    FeatureClass.SpatialReference getFromWkt(String esriWktString);
}
