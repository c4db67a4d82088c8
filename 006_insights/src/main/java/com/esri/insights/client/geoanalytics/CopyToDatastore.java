/*
 * Submits a GeoAnalytics Copy To Data Store job with the input layer and a context that holds the
 * extent and processing spatial reference. The target is always the spatiotemporal store, used
 * both in that context and in getDatastoreType.
 */
package com.esri.insights.client.geoanalytics;

import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.FeatureServiceService;
import com.esri.insights.ServiceItem;
import com.esri.insights.client.GPService;
import com.esri.insights.client.Portal;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.utils.FluentMap;
import com.esri.insights.workspace.Workspace;

/**
 * Proxy for the Copy To Datastore tool from GeoAnalytics Hosting Server
 */
public class CopyToDatastore extends GeoAnalyticsService {

    /**
     * GAContext already defaults to spatiotemporal, but assigning this constant explicitly keeps
     * the context and options.dataSourceType on the same value.
     */
    private final static GAContext.DataStore dataStore = GAContext.DataStore.spatiotemporal;

    public CopyToDatastore(ServiceEndPoint url, Portal portal, Workspace workspace, FeatureServiceService featureServiceService) {
        super(url, portal, workspace, featureServiceService);
    }

    public ServiceItem submit(String outDataset, GPService.GPFeatureRecordSetLayer inputLayer, FeatureLayer.Extent extent, FeatureClass.SpatialReference processSR) {
        final GAContext gaContext = new GAContext();
        gaContext.dataStore = dataStore;
        gaContext.extent = extent;
        // The extent and processSR are passed as given, including null.
        gaContext.processSR = processSR;
        final FluentMap<String, Object> params = new FluentMap()
                .add("inputLayer", inputLayer)
                .add("context", gaContext);
        return execute(outDataset, params);
    }

    protected String getResultParamKey() {
        return "output";
    }

    protected String getBaseOutputName() {
        return "insights_copy_to_datastore_ga";
    }

    @Override
    protected GAContext.DataStore getDatastoreType() {
        return dataStore;
    }
}
