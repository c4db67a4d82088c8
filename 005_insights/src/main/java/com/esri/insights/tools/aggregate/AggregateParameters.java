package com.esri.insights.tools.aggregate;

import com.esri.insights.FeatureLayer;
import com.esri.insights.tools.Statistic;
import com.esri.insights.tools.ToolParameters;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters for aggregate tool
 */
public class AggregateParameters extends ToolParameters {
	public static final String name = "aggregate";
	/** Input dataset Id */
	public String dataset;
	/** List of statistics to calculate */
	public List<Statistic> statistics = new ArrayList<>();
	/** List of group by fields */
	public List<String> groupBy = new ArrayList<>();
	/**
	 * List of fields to include in the output
	 */
	public List<String> outFields = new ArrayList<>();
	/** If transform into local dataset or keep it remote */
	public boolean materialize = true;
	/**
	 * Spatial extent defined by coordinates. Default is {@code null} (no extent)
	 */
	public FeatureLayer.Extent extent;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<String> getInputDatasetIds() {
		// Returns a new mutable list holding the single input id.
		return Lists.newArrayList(dataset);
	}

	/**
	 * dataset must be non-null here, since equals is called on it. Only an exact match is
	 * replaced.
	 */
	@Override
	public void replaceInputDatasetIds(String oldId, String newId) {
		if (dataset.equals(oldId)) {
			dataset = newId;
		}
	}
}
