/*
 * Submits a GeoAnalytics Summarize Attributes job that groups the input layer by the given fields
 * and computes optional statistics. The store is always spatiotemporal: the context keeps the
 * GAContext default and getDatastoreType returns the same constant.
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
 * Proxy for the Summarize Attributes tool from GeoAnalytics Hosting Server
 */
public class SummarizeAttributes extends GeoAnalyticsService {

    public SummarizeAttributes(ServiceEndPoint url, Portal portal, Workspace workspace, FeatureServiceService featureServiceService) {
        super(url, portal, workspace, featureServiceService);
    }

    public ServiceItem submit(String outDataset, GPService.GPFeatureRecordSetLayer inputLayer, String groupBy, List<Statistic> summaryFields, FeatureLayer.Extent extent) {
        final GAContext gaContext = new GAContext();
        // Only the extent is set. The store stays at the spatiotemporal default, which matches
        // getDatastoreType, and processSR stays null.
        gaContext.extent = extent;
        // groupBy is sent unchanged under the key "fields". A null summaryFields list is sent as
        // null, and otherwise each entry is converted with its type, field and outField kept.
        final FluentMap<String, Object> params = new FluentMap()
                .add("inputLayer", inputLayer)
                .add("fields", groupBy)
                .add("summaryFields", summaryFields == null ? null : summaryFields.stream().map((s -> new FeatureLayer.Statistic(s.type, s.field, s.outField))).collect(Collectors.toList()))
                .add("context", gaContext);
        return execute(outDataset, params);
    }

    protected String getResultParamKey() {
        return "output";
    }

    protected String getBaseOutputName() {
        return "insights_summarize_attributes_ga";
    }

    @Override
    protected GAContext.DataStore getDatastoreType() {
        // Fixed, unlike Buffer, JoinFeatures and SummarizeWithin, which take the store from their
        // constructor.
        return GAContext.DataStore.spatiotemporal;
    }
}
