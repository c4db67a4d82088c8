/*
 * Defines the contract for building indexes on a dataset: an ordinary index over a list of fields,
 * or a named spatial index on one field. Both operations can be cancelled.
 */
package com.esri.insights.api;

import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;

import java.util.List;

public interface IndexService<F extends Field, D extends Dataset<F>> {


    void newIndex(List<F> indexFields, D dataset, CancellationService cancellationService);

    void newSpatialIndex(String indexName, F field, CancellationService cancellationService);
}
