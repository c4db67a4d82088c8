/*
 * Declares the feature layer operations run against a workspace: describe, query, bin generation
 * and renderer generation. Every method takes host, auth and a numeric workspaceId, followed by
 * parameters specific to the operation, mostly as strings. Each returns an org.json JSONObject and
 * may throw a checked Exception.
 */
package com.esri.insights;

import org.json.JSONObject;

public interface ISDSFeatureLayer {
	
	JSONObject describe(String host, String auth, int workspaceId, Boolean returnServiceUrl) throws Exception;
	
	/**
	 * The Boolean and Integer parameters are wrapper types, so callers can pass null for them,
	 * which is not possible for the primitive workspaceId.
	 */
	JSONObject query(String host, String auth, int workspaceId, String query, Boolean returnIdsOnly, String resultRecordCount, String transformation,
            String orderByFields, String giveFeatureCount, String callback, String fields, String returnM, String returnFormat, String spatialFilter, Boolean returnFieldTypes, 
            String dateFormat, String groupByFields, String objectIds, String geometry, Boolean returnGeometry, Boolean returnZ, Boolean swapXY, String outStatistics,
            String spatialRel, String geometryType, Boolean returnCountOnly, Boolean returnDistinctValues, String having, String time, Boolean returnExtentOnly,
            String inSR, String outSR, String resultOffset, Integer maxAllowableOffset, String sqlFormat, Boolean returnTrueCurves, String gdbVersion,
            String datumTransformation, String quantizationParameters) throws Exception;
	
	/**
	 * normalizationScale is a primitive double, so unlike the other options it cannot be null.
	 */
	JSONObject generateBins(String host, String auth, int workspaceId, String binField, Boolean generateLabels, String where, String returnFormat, String binSize, String binType, String buffer, String normalization, String outSR, double normalizationScale,  
			String extent) throws Exception;
	
	JSONObject generateRenderer(String host, String auth, int workspaceId, String classificationDef, String classificationMethod, String renderField) throws Exception;

}
