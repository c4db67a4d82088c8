/*
 * Submits a GeoAnalytics Summarize Within job that summarizes pointLayer either into generated
 * bins or into polygonLayer. A context carries the constructor's store, the extent and the
 * processing spatial reference, and getDatastoreType returns that same store.
 */
package com.esri.insights.client.geoanalytics;

import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.FeatureServiceService;
import com.esri.insights.ServiceItem;
import com.esri.insights.client.GPService;
import com.esri.insights.client.Portal;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.enums.DistanceUnit;
import com.esri.insights.enums.esriUnit;
import com.esri.insights.tools.Statistic;
import com.esri.insights.tools.spatialaggregate.BinType;
import com.esri.insights.utils.FluentMap;
import com.esri.insights.workspace.Workspace;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Proxy for the Summarize Within tool from GeoAnalytics Hosting Server
 */
public class SummarizeWithin extends GeoAnalyticsService {

    private final GAContext.DataStore dataStore;

    public SummarizeWithin(ServiceEndPoint url, Portal portal, Workspace workspace, FeatureServiceService featureServiceService, GAContext.DataStore dataStore) {
        super(url, portal, workspace, featureServiceService);
        this.dataStore = dataStore;
    }

    public ServiceItem submit(String outDataset, GPService.GPFeatureRecordSetLayer pointLayer, GPService.GPFeatureRecordSetLayer polygonLayer,
                              BinType binType, Double binSize, esriUnit binSizeUnit, List<Statistic> summaryFields, FeatureLayer.Extent extent, FeatureClass.SpatialReference processSR) {
        final GAContext gaContext = new GAContext();
        gaContext.dataStore = dataStore;
        gaContext.extent = extent;
        gaContext.processSR = processSR;
        final FluentMap<String, Object> params = new FluentMap()
                .add("summarizedLayer", pointLayer)
                .add("standardSummaryFields", summaryFields == null ? null : summaryFields.stream().map((s -> new FeatureLayer.Statistic(s.type, s.field, s.outField))).collect(Collectors.toList()))
                .add("context", gaContext)
                .add("sumShape", "false");
        // binType picks the mode. When it is set, binType, binSize and binSizeUnit are sent and
        // polygonLayer is ignored. When it is null, only summaryPolygons is sent, and binSize and
        // binSizeUnit are dropped.
        if (binType != null) {
            params.add("binType", binType)
                    .add("binSize", binSize)
                    .add("binSizeUnit", DistanceUnit.from(binSizeUnit));
        } else {
            params.add("summaryPolygons", polygonLayer);
        }
        return execute(outDataset, params);
    }

    protected String getResultParamKey() {
        return "output";
    }

    protected String getBaseOutputName() {
        return "insights_summarize_within_ga";
    }

    @Override
    protected GAContext.DataStore getDatastoreType() {
        return dataStore;
    }
}
