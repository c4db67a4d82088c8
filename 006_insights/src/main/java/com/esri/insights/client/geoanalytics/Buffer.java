/*
 * Submits a GeoAnalytics Buffer job. It builds the parameter map from the input layer, distance
 * and unit, and hands it to the inherited execute together with the output dataset name. The store
 * type passed to the constructor is returned by getDatastoreType, and GeoAnalyticsService puts it
 * into options.dataSourceType.
 */
package com.esri.insights.client.geoanalytics;

import com.esri.insights.FeatureServiceService;
import com.esri.insights.ServiceItem;
import com.esri.insights.client.GPService;
import com.esri.insights.client.Portal;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.enums.DistanceUnit;
import com.esri.insights.enums.esriUnit;
import com.esri.insights.utils.FluentMap;
import com.esri.insights.workspace.Workspace;

/**
 * Proxy for the Buffer tool from GeoAnalytics Hosting Server
 */
public class Buffer extends GeoAnalyticsService {

    private final GAContext.DataStore dataStore;

    public Buffer(ServiceEndPoint url, Portal portal, Workspace workspace, FeatureServiceService featureServiceService, GAContext.DataStore dataStore) {
        super(url, portal, workspace, featureServiceService);
        this.dataStore = dataStore;
    }

    public ServiceItem submit(String outDataset, GPService.GPFeatureRecordSetLayer inputLayer, double distance, esriUnit units, boolean dissolve) {
        // The method is fixed to GEODESIC, and summaryFields is sent as the literal string of an
        // empty JSON array, so no statistics are requested.
        final FluentMap<String, Object> params = new FluentMap()
                .add("inputLayer", inputLayer)
                .add("distance", distance)
                .add("distanceUnit", DistanceUnit.from(units))
                .add("method", "GEODESIC")
                .add("summaryFields", "[]");
        // The multipart and dissolveOption keys are sent only when dissolving; without dissolve
        // neither appears in the map.
        if (dissolve) {
            params.add("multipart", "false").add("dissolveOption", "ALL");
        }
        return execute(outDataset, params);
    }

    protected String getResultParamKey() {
        return "output";
    }

    protected String getBaseOutputName() {
        return "insights_buffer_ga";
    }

    @Override
    protected GAContext.DataStore getDatastoreType() {
        return dataStore;
    }
}
