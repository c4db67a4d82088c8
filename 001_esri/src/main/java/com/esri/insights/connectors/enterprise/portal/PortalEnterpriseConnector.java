/*
 * Enterprise portal connector that also acts as its own tool factory. It answers only
 * add-feature-layer parameters. For those it builds a tool whose hosted check uses two things: the
 * request service taken from the service bundle and the data item provider given at construction.
 * Asking for the query or catalog service throws NotImplementedException.
 */
package com.esri.insights.connectors.enterprise.portal;

import com.esri.insights.api.Connector;
import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.ReferenceCleaner;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolFactory;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.metadata.CatalogService;
import com.esri.insights.connectors.enterprise.portal.tools.AddPortalEnterpriseFeatureLayerTool;
import com.esri.insights.connectors.portal.params.AddPortalFeatureLayer;
import com.esri.insights.portal.FeatureLayerItemProviderImpl;

import java.util.Optional;

import org.apache.commons.lang3.NotImplementedException;

public class PortalEnterpriseConnector implements Connector, ToolFactory
{
    /**
     * AddPortalEnterpriseFeatureLayer returns this same value as its connector id, tying those
     * parameters to this connector.
     */
    public static final String ID = "connector-portal-enterprise";

    private final DataItemProvider dataItemProvider;
    private final RequestService requestService;

    public PortalEnterpriseConnector(DataItemProvider dataItemProvider, ServiceBundle services)
    {
        this.dataItemProvider = dataItemProvider;
        this.requestService = services.requestService();
    }

    /**
     * Each call creates fresh admin-info and feature-layer-item providers over the shared request
     * service; the tool constructor validates the URL, so a malformed URL throws here.
     */
    private AddPortalEnterpriseFeatureLayerTool createAddDataTool(AddPortalFeatureLayer toolParameters)
    {
        AddPortalFeatureLayer.Params params = toolParameters.getParams();
        return new AddPortalEnterpriseFeatureLayerTool(
                params.getUrl(),
                params.isLowerCaseFieldNames(),
                new AdminFeatureServiceInfoProviderEnterprise(requestService),
                new FeatureLayerItemProviderImpl(requestService),
                dataItemProvider);

    }

    @Override
    public String getId()
    {
        return ID;
    }

    @Override
    public ToolFactory getToolFactory()
    {
        return this;
    }


    @Override
    public ReferenceCleaner getReferenceCleaner()
    {
        // No reference cleaner is offered, and callers receive null.
        return null;
    }

    @Override
    public Optional<Tool> createTool(ToolParameters toolParameters, ResultProvider resultProvider, ExecutionType executionType)
    {
        // Any other parameter type, and null, yields an empty Optional instead of an error.
        if (toolParameters instanceof AddPortalFeatureLayer)
        {
            return Optional.of(createAddDataTool((AddPortalFeatureLayer) toolParameters));
        }
        return Optional.empty();
    }

    @Override
    public QueryService getQueryService()
    {
        throw new NotImplementedException("query");
    }

    public CatalogService getCatalogService()
    {
        throw new NotImplementedException("metadata");
    }
}
