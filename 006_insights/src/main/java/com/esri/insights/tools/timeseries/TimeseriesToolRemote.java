/*
 * Binds the generic simple time-series tool to RemoteDataset inputs, handing parameters, data
 * store context and dataset straight to its superclass.
 */
package com.esri.insights.tools.timeseries;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.datasets.RemoteDataset;

public class TimeseriesToolRemote extends TimeseriesToolSimple<RemoteDataset> {
    public TimeseriesToolRemote(TimeseriesParameters params, ArcGISServerRelationalDataStoreContext relationalDataStoreService, RemoteDataset dataset) {
        super(params, relationalDataStoreService, dataset);
    }
}
