/*
 * Context sent with GeoAnalytics jobs: target store, analysis extent and processing spatial
 * reference.
 */
package com.esri.insights.client.geoanalytics;

import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;

/**
 * GeoAnalytics common context.
 */
public class GAContext {
    /**
     * Callers that never set a store, such as SummarizeAttributes, get spatiotemporal.
     */
    public DataStore dataStore = DataStore.spatiotemporal;
    public FeatureLayer.Extent extent;
    public FeatureClass.SpatialReference processSR;

    public enum DataStore {
        relational,
        spatiotemporal,
    }
}
