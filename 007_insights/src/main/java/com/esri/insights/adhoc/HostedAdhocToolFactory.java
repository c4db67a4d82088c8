/*
 * Changes three of the parent factory's tools and inherits everything else, including the path of
 * dataset lookup, conversion and workspace update. Aggregation builds AggregateToolADSFuzzy, and
 * filtering builds FilterToolAdhoc. The timeseries tool gets true as its last argument where the
 * parent passes false.
 */
package com.esri.insights.adhoc;

import com.esri.insights.Context;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.tools.Tool;
import com.esri.insights.tools.aggregate.AggregateParameters;
import com.esri.insights.tools.aggregate.AggregateToolADSFuzzy;
import com.esri.insights.tools.filter.FilterParameters;
import com.esri.insights.tools.filter.FilterToolAdhoc;
import com.esri.insights.tools.timeseries.TimeseriesParameters;
import com.esri.insights.tools.timeseries.TimeseriesToolReadOnly;

public class HostedAdhocToolFactory extends AdhocToolFactory {
    public HostedAdhocToolFactory(Context workspace, DatasetConverter datasetConverter) {
        super(workspace, datasetConverter);
    }

    @Override
    protected Tool createAggregateTool(AggregateParameters parameters, boolean isCalledFromScheduledTask) {
        Dataset dataset = getDataset(parameters.dataset);
        ADSDataset adsDataset = convertToAdsDataset(dataset);
        return new AggregateToolADSFuzzy(parameters, context, adsDataset);
    }

    @Override
    protected Tool createFilterTool(FilterParameters parameters) {
        // As in the parent, fixFilter is called before the dataset is resolved, so the tool sees
        // the parameters after that call.
        parameters.fixFilter();
        Dataset dataset = getDataset(parameters.dataset);
        ADSDataset adsDataset = convertToAdsDataset(dataset);
        return new FilterToolAdhoc(parameters, context, adsDataset);
    }

    @Override
    protected Tool createTimeseriesTool(TimeseriesParameters parameters) {
        Dataset inputDataset = getDataset(parameters.dataset);
        ADSDataset adsDataset = convertToAdsDataset(inputDataset);
        // The true flag is the only difference from the parent's timeseries tool.
        return new TimeseriesToolReadOnly(parameters, context, adsDataset, true);
    }
}
