/*
 * Binds the histogram tool base to RemoteDataset inputs and passes parameters, context, dataset
 * and persist flag unchanged to the superclass constructor.
 */
package com.esri.insights.tools.histogram;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.datasets.RemoteDataset;

public class HistogramToolRemote extends HistogramToolSimple<RemoteDataset> {
    public HistogramToolRemote(HistogramParameters parameters, ArcGISServerRelationalDataStoreContext context, RemoteDataset dataset, boolean persist) {
        super(parameters, context, dataset, persist);
    }
}
