/*
 * Base for the GeoAnalytics tool proxies. It adds an options entry naming the subclass's data
 * store to the parameters GPService builds.
 */
package com.esri.insights.client.geoanalytics;

import com.esri.insights.FeatureServiceService;
import com.esri.insights.client.GPService;
import com.esri.insights.client.Portal;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.workspace.Workspace;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Proxies for the tools in GeoAnalytics Hosting Server.
 */
public abstract class GeoAnalyticsService extends GPService {

    public GeoAnalyticsService(ServiceEndPoint url, Portal portal, Workspace workspace, FeatureServiceService featureServiceService) {
        super(url, portal, workspace, featureServiceService);
    }

    @Override
    protected Map<String, Object> createServiceParameters(final String outputName) {
        final Map<String, Object> parameters = super.createServiceParameters(outputName);
        // Writes into the map returned by the superclass, so that map must be mutable;
        // spatiotemporal becomes dataSourceType "spatiotemporal" by enum name, and a null store
        // type throws here.
        parameters.put("options", ImmutableMap.of("dataSourceType", getDatastoreType().toString()));
        return parameters;
    }

    protected abstract GAContext.DataStore getDatastoreType();

}
