package com.esri.insights.tools.adddata;

/**
 * Data source that is set inline using Feature Set
 */
public class FeatureSetSource extends AddDataSource {
	/**
	 * The features travel inline with the tool parameters. isStatic keeps its inherited default of
	 * false unless it is set.
	 */
	public FeatureSet featureSet;
}
