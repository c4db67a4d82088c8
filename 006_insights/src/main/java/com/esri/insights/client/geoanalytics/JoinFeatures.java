/*
 * Submits a GeoAnalytics Join Features job with target and join layers, the join operation,
 * spatial and attribute relationships, optional summary statistics and a join condition. A context
 * carries the constructor's data store and the extent, and getDatastoreType returns that same
 * store.
 */
package com.esri.insights.client.geoanalytics;

import com.esri.insights.FeatureLayer;
import com.esri.insights.FeatureServiceService;
import com.esri.insights.ServiceItem;
import com.esri.insights.client.GPService;
import com.esri.insights.client.Portal;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.tools.Statistic;
import com.esri.insights.utils.FluentMap;
import com.esri.insights.workspace.Workspace;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Proxy for the Join Features tool from GeoAnalytics Hosting Server
 */
public class JoinFeatures extends GeoAnalyticsService {

    private final GAContext.DataStore dataStore;

    public JoinFeatures(ServiceEndPoint url, Portal portal, Workspace workspace, FeatureServiceService featureServiceService, GAContext.DataStore dataStore) {
        super(url, portal, workspace, featureServiceService);
        this.dataStore = dataStore;
    }

    public ServiceItem submit(String outDataset, GPService.GPFeatureRecordSetLayer targetLayer, GPService.GPFeatureRecordSetLayer joinLayer, String joinOperation,
                              String spatialRelationship, String attributeRelationship, List<Statistic> summaryFields, FeatureLayer.Extent extent, String joinCondition) {
        // The context gets the same data store as options.dataSourceType, so the two agree.
        final GAContext gaContext = new GAContext();
        gaContext.dataStore = dataStore;
        // The extent may be null, and processSR is never set here, so it stays null.
        gaContext.extent = extent;
        // String arguments such as joinOperation and joinCondition go into the map as given, with
        // null values included.
        final FluentMap<String, Object> params = new FluentMap()
                .add("targetLayer", targetLayer)
                .add("joinLayer", joinLayer)
                .add("joinOperation", joinOperation)
                .add("attributeRelationship", attributeRelationship)
                .add("spatialRelationship", spatialRelationship)
                .add("summaryFields", summaryFields == null ? null : summaryFields.stream().map((s -> new FeatureLayer.Statistic(s.type, s.field, s.outField))).collect(Collectors.toList()))
                .add("joinCondition", joinCondition)
                .add("context", gaContext);
        return execute(outDataset, params);
    }

    protected String getResultParamKey() {
        return "output";
    }

    protected String getBaseOutputName() {
        return "insights_join_features_ga";
    }

    /**
     * The store type comes from the constructor and feeds both the context and options.dataSourceType.
     */
    @Override
    protected GAContext.DataStore getDatastoreType() {
        return dataStore;
    }
}
