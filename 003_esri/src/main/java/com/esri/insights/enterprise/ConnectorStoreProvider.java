/*
 * Builds an EnterpriseConnectorStore for one request from the two managed data sources held by
 * EnterpriseState.INSTANCE, a new DataItemProviderImpl, and the caller's services and request
 * context.
 */
package com.esri.insights.enterprise;

import com.esri.insights.api.RequestContext;
import com.esri.insights.api.ServiceBundle;

public interface ConnectorStoreProvider {
    static EnterpriseConnectorStore createConnectorStore(ServiceBundle services, RequestContext requestContext) {
        return new EnterpriseConnectorStore(
                EnterpriseState.INSTANCE.getInsightsManagedDataSource(),
                EnterpriseState.INSTANCE.getSDSManagedDataSource(),
                new DataItemProviderImpl(),
                services,
                requestContext
        );
    }
}
