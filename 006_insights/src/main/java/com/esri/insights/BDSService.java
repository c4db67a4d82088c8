/*
 * Extends the feature class model with time information and a spatial reference; Jackson ignores
 * unknown keys inside the nested time object.
 */
package com.esri.insights;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

public class BDSService extends FeatureClass {

    public Time time;
    public SpatialReference spatialReference;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Time {
        public String timeType;
        public FeatureClass.TimeReference timeReference;
    }
}
