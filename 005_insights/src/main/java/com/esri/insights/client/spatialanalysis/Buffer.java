/*
 * Submits a buffer job with one distance: submit builds the parameter map and passes it, with the
 * output dataset name, to the inherited execute, while the two overrides give the base class this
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

import java.util.Collections;

/**
 * Creates an area at a given distance around the features of a layer.
 */
public class Buffer extends SpatialAnalysisService {
  public Buffer(ServiceEndPoint url, Portal portal, Workspace workspace,
                FeatureServiceService featureServiceService) {
    super(url, portal, workspace, featureServiceService);
  }

  @Override
  protected String getResultParamKey() {
    return "bufferLayer";
  }

  @Override
  protected String getBaseOutputName() {
    return "insights_Buffer_sa";
  }

  public ServiceItem submit(String outDataset, GPService.GPFeatureRecordSetLayer inputLayer, double distance, esriUnit units, boolean dissolve) {
    // Delegates with a null context, so the request carries no context entry.
    return submit(outDataset, inputLayer, distance, units, dissolve, null);
  }

  public ServiceItem submit(String outDataset, GPService.GPFeatureRecordSetLayer inputLayer, double distance, esriUnit units, boolean dissolve, SpatialContext spatialContext) {
    // The single distance is wrapped in a one-element list, e.g. 2.5 becomes [2.5], and the
    // esriUnit is converted through DistanceUnit.from.
    FluentMap<String, Object> params = new FluentMap<String, Object>()
            .add("inputLayer", inputLayer)
            .add("distances", Collections.singletonList(distance))
            .add("units", DistanceUnit.from(units));
    if (spatialContext != null) {
      params.add("context", spatialContext);
    }

    // When dissolve is false, no dissolveType key is set at all, rather than some non-dissolve
    // value.
    if (dissolve) {
      params.put("dissolveType", "Dissolve");
    }
    return execute(outDataset, params);
  }
}
