/*
 * Builds the enterprise connector store from EnterpriseState's two shared data sources, a new
 * DataItemProviderImpl and the given service bundle.
 */
package com.esri.insights.enterprise;

import com.esri.insights.ConnectorStore;
import com.esri.insights.api.ServiceBundle;

public interface ConnectorStoreProvider {

    static ConnectorStore createConnectorStore(ServiceBundle services) {
        return new EnterpriseConnectorStore(
                EnterpriseState.INSTANCE.getInsightsManagedDataSource(),
                EnterpriseState.INSTANCE.getSDSManagedDataSource(),
                new DataItemProviderImpl(),
                services);
    }
}
