/*
 * Adapts the shared layer query service for desktop by giving it a dataset factory built over the
 * local datasource, alongside the layer URL, an optional token, the request service and the
 * connector store.
 */
package com.esri.insights.desktop.rest;

import com.esri.insights.ConnectorStore;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.connectors.remote.AbstractLayerQueryService;
import com.esri.insights.desktop.connector.AdminFeatureServiceInfoProviderDesktop;
import com.esri.insights.desktop.connector.DesktopDatasetFactory;

import javax.annotation.Nullable;
import javax.sql.DataSource;

public class LayerQueryServiceDesktop extends AbstractLayerQueryService<Dataset<? extends Field>> {

  public LayerQueryServiceDesktop(String url, @Nullable String serviceToken,
                                  ConnectorStore connectorStore,
                                  RequestService requestService,
                                  DataSource dataSource) {

    // Java requires the super call to come first, so the factory is built in a static helper
    // inside the call's arguments.
    super(url, serviceToken, getHostedDatasetFactory(requestService, dataSource), requestService, connectorStore);
  }

  private static DesktopDatasetFactory getHostedDatasetFactory(RequestService requestService, DataSource dataSource) {
    // One request service is used for both the dataset factory and its admin feature-service info
    // provider.
    return new DesktopDatasetFactory(requestService,
                                     dataSource,
                                     new AdminFeatureServiceInfoProviderDesktop(requestService)
    );
  }

}
