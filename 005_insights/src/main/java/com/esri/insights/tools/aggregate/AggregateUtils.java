/*
 * Helpers for aggregation that do two jobs at once: they add output fields to the result dataset
 * and return the lists that go into its query. Both take the parameters, the source dataset and
 * the output dataset.
 */
package com.esri.insights.tools.aggregate;

import com.esri.insights.FeatureLayer;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.SimpleDataset;
import com.esri.insights.tools.Statistic;
import com.esri.insights.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public final class AggregateUtils {

	private AggregateUtils() {
	}

	/**
	 * A null groupBy gives an empty list. For each name, the source field's name, alias and type
	 * are copied to the output, and its internal name is collected for the query.
	 */
	public static List<String> addOutGroupBy(AggregateParameters params, Dataset dataset, SimpleDataset outDataset) {
		final List<String> groupByFieldsForStatistics = new ArrayList<>();
		if (params.groupBy != null)
			for (String groupByField : params.groupBy) {
				Dataset.Field field = dataset.getField(groupByField);
				outDataset.addField(field.getName(), field.getAlias(), field.getType());
				groupByFieldsForStatistics.add(field.getInternalName());
			}
		return groupByFieldsForStatistics;
	}

	/**
	 * A null statistics list gives an empty result. An outField that exists in the source is
	 * rejected, and so is one that sanitizing changes. The output field type comes from
	 * getStatFieldType applied to the source field's type.
	 */
	public static List<FeatureLayer.Statistic> addOutStatistics(AggregateParameters params, Dataset dataset, SimpleDataset outDataset) {
		final List<FeatureLayer.Statistic> outStatistics = new ArrayList<>();
		if (params.statistics != null)
			for (Statistic statistic : params.statistics) {
				if (dataset.hasField(statistic.outField)) {
					throw new RuntimeException("Statistic outField cannot be an existing Field name: " + statistic.outField);
				}
				if (!statistic.outField.equals(Utils.getSanitizedOutStatisticFieldName(statistic.outField))) {
					throw new RuntimeException("Statistic outField cannot be a reserved word: " + statistic.outField);
				}
				final Dataset.Field field = dataset.getField(statistic.field);
				outDataset.addField(statistic.outField, statistic.outField, statistic.getStatFieldType(field.getType()));
				// The statistic refers to the field by the name given in the parameters, not by
				// the internal name used for group-by.
				outStatistics.add(new FeatureLayer.Statistic(statistic.type, statistic.field, statistic.outField));
			}
		return outStatistics;
	}
}
