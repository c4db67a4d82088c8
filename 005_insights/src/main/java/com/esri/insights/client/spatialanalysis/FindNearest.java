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

import javax.annotation.Nullable;

/**
 * For each feature in the input layer, finds the distances to and attributes of near features in the near features layer.
 */
public class FindNearest extends SpatialAnalysisService {

  public FindNearest(ServiceEndPoint url, Portal portal, Workspace workspace,
                     FeatureServiceService featureServiceService) {
    super(url, portal, workspace, featureServiceService);
  }

  /**
   * measurementType is an Object and is sent as given. searchCutoffUnits is converted with
   * DistanceUnit.from, and null is sent as null. Unlike the other tools, "context" is always added,
   * even when spatialContext is null.
   */
  public ServiceItem submit(String outDataset, GPService.GPFeatureRecordSetLayer analysisLayer, GPService.GPFeatureRecordSetLayer nearLayer, Object measurementType, Integer maxCount, SpatialContext spatialContext, @Nullable Integer searchCutoff, @Nullable esriUnit searchCutoffUnits, @Nullable Double timeOfDay, @Nullable String timeZoneForTimeOfDay) {
    FluentMap<String, Object> params = new FluentMap<String, Object>()
            .add("analysisLayer", analysisLayer)
            .add("nearLayer", nearLayer)
            .add("maxCount", maxCount)
            .add("measurementType", measurementType)
            .add("searchCutoff", searchCutoff)
            .add("searchCutoffUnits", searchCutoffUnits == null ? null : DistanceUnit.from(searchCutoffUnits))
            .add("timeOfDay", timeOfDay)
            .add("timeZoneForTimeOfDay", timeZoneForTimeOfDay)
            .add("context", spatialContext);

    return execute(outDataset, params);
  }

  /**
   * The result is read under the connecting lines key.
   */
  @Override
  protected String getResultParamKey() {
    return "connectingLinesLayer";
  }

  @Override
  protected String getBaseOutputName() {
    return "insights_FindNearest";
  }
}
