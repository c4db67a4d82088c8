/*
 * Filters a remote BDS dataset by building an empty result dataset with the source's name, state
 * and service URL provider, then handing the source, the result and the requested filter to
 * FilterUtils.
 */
package com.esri.insights.tools.filter;

import com.esri.insights.Context;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.BDSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.tools.AGSTool;

public class FilterToolBDS extends AGSTool<FilterParameters> {
    private final BDSDataset.Simple dataset;

    public FilterToolBDS(FilterParameters parameters, Context context, BDSDataset.Simple dataset) {
        super(parameters, context);
        this.dataset = dataset;
    }

    @Override
    protected Dataset execute(String outDataset) {
        // The result starts without fields; the returned dataset is whatever
        // finishRemoteDatasetFilter produces from it.
        BDSDataset.Simple resultDataset = AGSDatasetFactory.createBDSDataset(outDataset, dataset.getName(), serviceUrlProvider, workspace, dataset.getState());
        FilterUtils filterUtils = new FilterUtils();
        return filterUtils.finishRemoteDatasetFilter(serviceUrlProvider, dataset, resultDataset, params.filter);
    }
}
