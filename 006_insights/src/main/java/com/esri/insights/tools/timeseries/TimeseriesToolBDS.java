/*
 * Binds the generic simple time-series tool to BDSDataset.Simple inputs, handing parameters, data
 * store context and dataset straight to its superclass.
 */
package com.esri.insights.tools.timeseries;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.datasets.BDSDataset;

public class TimeseriesToolBDS extends TimeseriesToolSimple<BDSDataset.Simple> {

    public TimeseriesToolBDS(TimeseriesParameters params, ArcGISServerRelationalDataStoreContext relationalDataStoreService, BDSDataset.Simple dataset) {
        super(params, relationalDataStoreService, dataset);
    }
}
