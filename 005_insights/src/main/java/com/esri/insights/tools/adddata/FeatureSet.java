package com.esri.insights.tools.adddata;

import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.enums.esriGeometryType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Input data source based on the set of features
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class FeatureSet {
	/**
	 * Unknown JSON properties are ignored on this class, so extra keys in an incoming feature set
	 * do not fail deserialization.
	 */
	public String objectIdFieldName;
	/**
	 * Set of features
	 */
	public List<FeatureLayer.Feature> features;
	/**
	 * Spatial reference system that features are based on.
	 */
	public FeatureClass.SpatialReference spatialReference;
	public esriGeometryType geometryType;
	public List<FeatureClass.Field> fields;
}
