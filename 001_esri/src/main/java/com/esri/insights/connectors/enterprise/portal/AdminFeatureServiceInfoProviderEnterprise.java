/*
 * Decides whether a feature service belongs to the system by asking the portal to compute a
 * private URL for it; the service counts as system-owned exactly when the response carries one.
 */
package com.esri.insights.connectors.enterprise.portal;

import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.portal.AbstractAdminFeatureServiceInfoProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Throwables;

public class AdminFeatureServiceInfoProviderEnterprise extends AbstractAdminFeatureServiceInfoProvider {

    public AdminFeatureServiceInfoProviderEnterprise(RequestService requestService) {
        super(requestService);
    }

    @Override
    public boolean isOwnedBySystem(String featureServiceUrl)
    {
        try
        {
            JsonNode root = this.requestService.portal()
                    .post("/portals/self/servers/computePrivateServiceUrl").param("serviceUrl", featureServiceUrl)
                    .cache().send();

            // asText(null) gives null when privateServiceUrl is absent, so a response without that
            // field means not system-owned.
            String privateServiceUrl = root.at("/privateServiceUrl").asText(null);
            return privateServiceUrl != null;
        }
        catch (RequestException e)
        {
            // Request failures are rethrown unchecked, so callers see a runtime exception rather
            // than a false result.
            throw Throwables.propagate(e);
        }
    }
}
