/*
 * Turns a Dataset into an ADSDataset for a given Context, for AdhocToolFactory.
 */
package com.esri.insights.adhoc;

import com.esri.insights.Context;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;

@FunctionalInterface
public
interface DatasetConverter {
    ADSDataset convert(Dataset dataset, Context context);
}
