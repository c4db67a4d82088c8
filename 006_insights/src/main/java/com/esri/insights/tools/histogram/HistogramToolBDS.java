/*
 * Binds the histogram tool base to BDSDataset.Simple inputs and passes parameters, context,
 * dataset and persist flag unchanged to the superclass constructor.
 */
package com.esri.insights.tools.histogram;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.datasets.BDSDataset;

public class HistogramToolBDS extends HistogramToolSimple<BDSDataset.Simple> {
    public HistogramToolBDS(HistogramParameters parameters, ArcGISServerRelationalDataStoreContext context, BDSDataset.Simple dataset, boolean persist) {
        super(parameters, context, dataset, persist);
    }
}
