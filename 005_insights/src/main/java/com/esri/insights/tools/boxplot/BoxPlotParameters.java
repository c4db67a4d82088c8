package com.esri.insights.tools.boxplot;

import com.esri.insights.tools.ToolParameters;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Parameters for box plot tool
 */
public class BoxPlotParameters extends ToolParameters {
	public static final String name = "box-plot";
	/** Input dataset with points */
	public String dataset;
	/** Numeric field that will be used to calculate values */
	public String valueField;
	/** Field that will be used to break calculations of values */
	public String categoryField;
	/** Relative length for outlier whiskers */
	public double whiskerLength = 1.5;
	/**
	 * Indicates whether the category will be matched exactly or partially. The default is false.
	 */
	public boolean exactMatchText = false;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<String> getInputDatasetIds() {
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
