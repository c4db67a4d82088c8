/*
 * Aggregates a dataset by building a query on top of the source dataset's query rather than
 * computing rows. execute rejects count_distinct and already-aggregated sources, asks the subclass
 * for an empty result dataset, and then fills in its fields. Those fields and the query's group-by
 * and statistics come from AggregateUtils.
 */
package com.esri.insights.tools.aggregate;

import com.esri.insights.Context;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.FeatureLayerQuery;
import com.esri.insights.datasets.SimpleDataset;
import com.esri.insights.enums.esriStatisticType;
import com.esri.insights.tools.Tool;

/**
 * Aggregate on the given dataset
 */
public abstract class AggregateToolSimple<T extends SimpleDataset> extends Tool<AggregateParameters> {
	/**
	 * The source dataset; in execute a local variable with the same name holds the result, so
	 * this.dataset means the source.
	 */
	protected final T dataset;

	public AggregateToolSimple(AggregateParameters params, Context context, T dataset) {
		super(params, context);
		this.dataset = dataset;
	}

	protected abstract T getResultDataset(String outDataset);

	@Override
	protected Dataset execute(String outDataset) {
		if (params.statistics != null && params.statistics.stream().anyMatch(s -> s.type == esriStatisticType.count_distinct)) {
			throw new RuntimeException("cannot use count distinct on remote datasets");
		}
		final FeatureLayerQuery featureLayerQuery = new FeatureLayerQuery(dataset.getFeatureLayerQuery());
		if (featureLayerQuery.outStatistics != null || featureLayerQuery.groupByFieldsForStatistics != null) {
			throw new RuntimeException("cannot aggregate already aggregated dataset");
		}
		// The result must exist before the next two calls, since they add the output fields to it.
		final T dataset = getResultDataset(outDataset);
		// Group-by fields are added before statistic fields, so in the output the group-by columns
		// come first.
		featureLayerQuery.groupByFieldsForStatistics = AggregateUtils.addOutGroupBy(params, this.dataset, dataset);
		featureLayerQuery.outStatistics = AggregateUtils.addOutStatistics(params, this.dataset, dataset);
		dataset.setFeatureLayerQuery(featureLayerQuery);
		return dataset;
	}
}
