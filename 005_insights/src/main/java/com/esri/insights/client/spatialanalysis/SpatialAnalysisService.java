/*
 * Common abstract base that ties the spatial analysis tools to GPService, adding no members of its
 * own.
 */
package com.esri.insights.client.spatialanalysis;

import com.esri.insights.FeatureServiceService;
import com.esri.insights.client.GPService;
import com.esri.insights.client.Portal;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.workspace.Workspace;

public abstract class SpatialAnalysisService extends GPService {
  /**
   * Forwards all four dependencies unchanged to GPService.
   */
  public SpatialAnalysisService(ServiceEndPoint url, Portal portal, Workspace workspace,
                                FeatureServiceService featureServiceService) {
    super(url, portal, workspace, featureServiceService);
  }
}
