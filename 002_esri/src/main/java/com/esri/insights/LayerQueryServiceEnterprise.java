/*
 * Queries a feature layer URL against hosted data kept in the SDS PostgreSQL store. It does this
 * by giving AbstractLayerQueryService a hosted-dataset factory built for the enterprise portal.
 * That factory combines admin feature-service info from the portal, feature-layer items, data
 * items and a PostgreSQL runner over the shared SDS data source.
 */
package com.esri.insights;

import com.esri.insights.api.http.RequestService;
import com.esri.insights.connectors.enterprise.portal.AdminFeatureServiceInfoProviderEnterprise;
import com.esri.insights.connectors.enterprise.portal.HostedDatasetFactoryEnterprise;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.remote.AbstractLayerQueryService;
import com.esri.insights.enterprise.DataItemProviderImpl;
import com.esri.insights.enterprise.EnterpriseState;
import com.esri.insights.portal.FeatureLayerItemProviderImpl;

import javax.annotation.Nullable;

public class LayerQueryServiceEnterprise extends AbstractLayerQueryService<PostgresDataset> {

    public LayerQueryServiceEnterprise(String url,
                                       @Nullable String serviceToken,
                                       ConnectorStore connectorStore,
                                       RequestService requestService) {
        // The factory comes from a static helper because it must exist before the super
        // constructor call. The service token may be null.
        super(url, serviceToken, getHostedDatasetFactory(requestService), requestService, connectorStore);
    }

    private static HostedDatasetFactoryEnterprise getHostedDatasetFactory(RequestService requestService) {
        return new HostedDatasetFactoryEnterprise(new AdminFeatureServiceInfoProviderEnterprise(requestService.portal()),
                new FeatureLayerItemProviderImpl(requestService),
                new DataItemProviderImpl(),
                new PostgreSQLRunner(EnterpriseState.INSTANCE.getSDSManagedDataSource()));
    }
}
