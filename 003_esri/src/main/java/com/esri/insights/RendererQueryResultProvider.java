/*
 * Adds to QueryResultProvider a default classificationUnclassedLODValues that throws
 * NotImplementedException, so implementers override it only when they support it.
 */
package com.esri.insights;

import com.esri.common.renderer.QueryResultProvider;
import com.esri.common.renderer.RendererException;

import org.apache.commons.lang3.NotImplementedException;
import org.json.JSONArray;
import org.json.JSONObject;

public interface RendererQueryResultProvider extends QueryResultProvider {
  default JSONArray classificationUnclassedLODValues(JSONObject jsonObject) throws RendererException {
    throw new NotImplementedException("classificationUnclassedLODValues");
  }
}
