/*
 * Aggregates a BDFS dataset by submitting a SummarizeAttributes job to the portal's GeoAnalytics
 * service and returning the ServiceItem for that job. The other overrides give the GAServiceTool
 * base the result name, source dataset, result class BDSDataset.Simple and the count field
 * renames.
 */
package com.esri.insights.tools.aggregate;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.ServiceItem;
import com.esri.insights.client.GPService;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.client.geoanalytics.SummarizeAttributes;
import com.esri.insights.datasets.BDFS;
import com.esri.insights.datasets.BDSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.GAServiceTool;
import com.esri.insights.tools.Statistic;
import com.esri.insights.utils.GAUtils;
import com.esri.insights.utils.InsightsException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AggregateToolGA extends GAServiceTool<AggregateParameters>
{
    private final BDFS dataset;
    private final List<Statistic> validStatistics;

    public AggregateToolGA(AggregateParameters params,
                           ArcGISServerRelationalDataStoreContext context,
                           BDFS dataset)
    {
        super(params,context);
        this.dataset = dataset;
        // Statistics without a field are left out of the submitted request; null statistics stay
        // null.
        this.validStatistics = params.statistics != null ? params.statistics
                .stream().filter(s -> s.field != null).collect(Collectors.toList()) : null;
    }

    @Override
    protected ServiceItem submit(String outDataset)
    {
        // More than one group-by field is rejected before any service URL is built.
        if(params.groupBy.size()>1)
            throw new RuntimeException("BDS Aggregate only supports groupBy single field");

        // Without a GeoAnalytics URL on the portal this throws an InsightsException with
        // GEO_ANALYTICS_UNAVAILABLE.
        ServiceEndPoint serviceUrlGA = serviceUrlProvider.constructUrl(
                portal.getGeoAnalyticsUrl(serviceUrlProvider).
                        orElseThrow(()-> new InsightsException(LogCode.GEO_ANALYTICS_UNAVAILABLE))
                        + "/SummarizeAttributes");
        SummarizeAttributes service = new SummarizeAttributes(
                serviceUrlGA,
                portal,
                workspace,
                context.featureServiceService
        );
        GPService.GPFeatureRecordSetLayer inputLayer = createInputLayer(dataset,null);
        return service.submit(
                outDataset,
                inputLayer,
                params.groupBy.stream().collect(Collectors.joining(",")),
                validStatistics,
                params.extent
        );
    }

    @Override
    protected String getResultDatasetName() {
        return dataset.getName();
    }

    @Override
    protected Dataset getSourceDataset() {
        return dataset;
    }

    @Override
    protected Class getResultDatasetClass() {
        return BDSDataset.Simple.class;
    }

    @Override
    protected Map<String, String> renameFields() {
        // Renames are worked out from the full statistics list, including entries that were left
        // out of validStatistics.
        return GAUtils.getAggrCountFieldRename(dataset, params.statistics);
    }
}
