/*
 * Enterprise version of the add-feature-layer tool. It passes the URL and the lowercase flag to
 * the base tool, together with a HostedDatasetFactoryEnterprise built from the given providers and
 * SQL runner.
 */
package com.esri.insights.connectors.enterprise.portal.tools;

import com.esri.insights.connectors.enterprise.portal.DataItemProvider;
import com.esri.insights.connectors.enterprise.portal.HostedDatasetFactoryEnterprise;
import com.esri.insights.connectors.portal.tools.AddPortalFeatureLayerTool;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.portal.AdminFeatureServiceInfoProvider;
import com.esri.insights.portal.FeatureLayerItemProvider;

public class AddPortalEnterpriseFeatureLayerTool extends AddPortalFeatureLayerTool {


  public AddPortalEnterpriseFeatureLayerTool(String url, boolean lowerCaseFieldNames,
      AdminFeatureServiceInfoProvider featureLayerProvider, FeatureLayerItemProvider featureLayerItemProvider, DataItemProvider
                                                 dataItemProvider, PostgreSQLRunner sqlRunner) {
    // Each tool gets its own factory, which shares the providers and runner passed into this tool.
    super(url, lowerCaseFieldNames, new HostedDatasetFactoryEnterprise(featureLayerProvider, featureLayerItemProvider, dataItemProvider, sqlRunner));

  }
}
