/*
 * Aggregation for remote datasets, where the result is a new remote dataset carrying the
 * aggregating query built in AggregateToolSimple.
 */
package com.esri.insights.tools.aggregate;

import com.esri.insights.Context;
import com.esri.insights.datasets.DatasetFactory;
import com.esri.insights.datasets.RemoteDataset;

/**
 * Aggregate on the remote dataset
 */
public class AggregateToolRemote extends AggregateToolSimple<RemoteDataset> {

	public AggregateToolRemote(AggregateParameters params, Context context, RemoteDataset dataset) {
		super(params, context, dataset);
	}

	@Override
	protected RemoteDataset getResultDataset(String outDataset) {
		// The result takes outDataset as its id and reuses the source dataset's name, along with
		// the serviceUrlProvider and workspace inherited from Tool.
		return DatasetFactory.createRemoteDataset(outDataset, dataset.getName(), serviceUrlProvider, workspace);
	}
}
