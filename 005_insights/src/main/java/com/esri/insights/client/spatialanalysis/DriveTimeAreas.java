/*
 * Builds and submits a drive-time areas job in two calls. getParameters returns the FluentMap as a
 * plain Map, which a caller may inspect or change before passing it to submit. submit then hands
 * the map and the output dataset name to the inherited execute. The two overrides supply this
 * tool's result parameter key and base output name.
 */
package com.esri.insights.client.spatialanalysis;

import com.esri.insights.FeatureServiceService;
import com.esri.insights.ServiceItem;
import com.esri.insights.client.GPService;
import com.esri.insights.client.Portal;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.client.SpatialContext;
import com.esri.insights.enums.DistanceUnit;
import com.esri.insights.enums.esriUnit;
import com.esri.insights.utils.FluentMap;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.Map;

/**
 * Create areas containing driving times or distances from the specified input facilities.
 */
public class DriveTimeAreas extends SpatialAnalysisService {

  public DriveTimeAreas(ServiceEndPoint url, Portal portal, Workspace workspace,
                        FeatureServiceService featureServiceService) {
    super(url, portal, workspace, featureServiceService);
  }

  @Override
  protected String getResultParamKey() {
    return "driveTimeAreasLayer";
  }

  @Override
  protected String getBaseOutputName() {
    return "insights_DriveTimeAreas";
  }

  public ServiceItem submit(String outDataset, Map<String, Object> params) {
    return execute(outDataset, params);
  }

  public Map<String, Object> getParameters(GPService.GPFeatureRecordSetLayer inputLayer, double distance, esriUnit units, boolean dissolve, JsonNode travelMode) {
    // Uses a null context, so no context entry is added.
    return getParameters(inputLayer, distance, units, dissolve, travelMode, null);
  }

  public Map<String, Object> getParameters(GPService.GPFeatureRecordSetLayer inputLayer, double distance, esriUnit units, boolean dissolve, JsonNode travelMode, SpatialContext spatialContext) {
    // The one break value is sent as a one-element list, e.g. 10.0 becomes [10.0], and travelMode
    // is passed through as the given JSON node.
    FluentMap<String, Object> params = new FluentMap<String, Object>()
            .add("inputLayer", inputLayer)
            .add("breakValues", Collections.singletonList(distance))
            .add("breakUnits", DistanceUnit.from(units))
            .add("travelMode", travelMode);

    if (spatialContext != null) {
      params.add("context", spatialContext);
    }

    // A true dissolve sets both overlapPolicy and dissolveType to Dissolve; when dissolve is
    // false, neither key is present.
    if (dissolve) {
      params.put("overlapPolicy", "Dissolve");
    }

    if (dissolve) {
      params.add("dissolveType", "Dissolve");
    }
    return params;
  }

}
