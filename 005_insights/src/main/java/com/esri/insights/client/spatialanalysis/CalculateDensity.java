/*
 * Submits a density job: both submit overloads end in one map-building method that passes the map
 * and the output dataset name to the inherited execute, and the two overrides supply the result
 * parameter key and base output name the base class needs. Optional arguments may be null, and all
 * of them except radiusUnits are added to the map unchanged.
 */
package com.esri.insights.client.spatialanalysis;

import com.esri.insights.FeatureServiceService;
import com.esri.insights.ServiceItem;
import com.esri.insights.client.GPService;
import com.esri.insights.client.Portal;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.client.SpatialContext;
import com.esri.insights.enums.AreaUnit;
import com.esri.insights.enums.ClassificationType;
import com.esri.insights.enums.DistanceUnit;
import com.esri.insights.enums.esriUnit;
import com.esri.insights.utils.FluentMap;
import com.esri.insights.workspace.Workspace;

import javax.annotation.Nullable;

/**
 * Given a set of input features, determines the density (optionally accounting for magnitude) at discrete locations in the vicinity of the input points.
 */
public class CalculateDensity extends SpatialAnalysisService {

  public CalculateDensity(ServiceEndPoint url, Portal portal, Workspace workspace,
                          FeatureServiceService featureServiceService) {
    super(url, portal, workspace, featureServiceService);
  }

  public ServiceItem submit(String outDataset, GPService.GPFeatureRecordSetLayer inputLayer, @Nullable String field, @Nullable Double radius, @Nullable esriUnit radiusUnits, @Nullable AreaUnit areaUnits, @Nullable ClassificationType classificationType, @Nullable Integer numClasses) {
    // Delegates with a null spatialContext, which the longer overload takes as its third argument,
    // so no context entry is sent.
    return submit(outDataset, inputLayer, null, field, radius, radiusUnits, areaUnits, classificationType, numClasses);
  }

  public ServiceItem submit(String outDataset, GPService.GPFeatureRecordSetLayer inputLayer, SpatialContext spatialContext, @Nullable String field, @Nullable Double radius, @Nullable esriUnit radiusUnits, @Nullable AreaUnit areaUnits, @Nullable ClassificationType classificationType, @Nullable Integer numClasses) {
    // Only radiusUnits goes through DistanceUnit.from; field, radius, areaUnits,
    // classificationType and numClasses go into the map exactly as passed.
    FluentMap<String, Object> params = new FluentMap<String, Object>()
            .add("inputLayer", inputLayer)
            .add("field", field)
            .add("radius", radius)
            .add("radiusUnits", DistanceUnit.from(radiusUnits))
            .add("areaUnits", areaUnits)
            .add("classificationType", classificationType)
            .add("numClasses", numClasses);
    if (spatialContext != null) {
      params.add("context", spatialContext);
    }
    return execute(outDataset, params);
  }

  @Override
  protected String getResultParamKey() {
    return "resultLayer";
  }

  @Override
  protected String getBaseOutputName() {
    return "insights_CalculateDensity";
  }
}
