/*
 * Connector under the id remote-connector that serves RemoteDataset queries, builds the
 * add-remote-layer tool and converts legacy stored results. Tool creation and query services share
 * the one RequestService taken from the ServiceBundle at construction.
 */
package com.esri.insights.connectors.remote;

import com.esri.insights.api.Connector;
import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.ReferenceCleaner;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolFactory;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.metadata.CatalogService;
import com.esri.insights.connectors.remote.dataset.RemoteDataset;
import com.esri.insights.connectors.remote.legacy.LegacyRemoteAndBDSDataset;
import com.esri.insights.connectors.remote.tools.AddRemoteLayer;
import com.esri.insights.connectors.remote.tools.AddRemoteLayerParameters;

import java.util.Optional;

import org.apache.commons.lang3.NotImplementedException;

public class RemoteConnector implements Connector<RemoteDataset>, ToolFactory {

    /**
     * RemoteLayer.getConnectorId returns the same literal, which ties stored remote layers to this
     * connector.
     */
    public static final String ID = "remote-connector";
    private final RequestService requestService;

    public RemoteConnector(ServiceBundle services) {
        this.requestService = services.requestService();
    }

    @Override
    public String getId() {
        return ID;
    }


    @Override
    public ToolFactory getToolFactory() {
        // The connector is its own tool factory, so createTool below is the factory method used
        // for it.
        return this;
    }

    @Override
    public ReferenceCleaner getReferenceCleaner() {
        return null; //nothing to clean
    }

    @Override
    public Optional<Tool> createTool(ToolParameters toolParameters, ResultProvider resultProvider, ExecutionType executionType) {
        if (toolParameters instanceof AddRemoteLayerParameters) {
            executionType.requires(ExecutionType.WORKSPACE);
            AddRemoteLayerParameters addRemoteLayerParameters = (AddRemoteLayerParameters) toolParameters;
            return Optional.of(new AddRemoteLayer(addRemoteLayerParameters.getParams(), requestService));
        } else {
            return Optional.empty();
        }
    }

    @Override
    public QueryService<RemoteDataset> getQueryService() {
        // A new query service is built on each call; it holds no state besides the shared
        // RequestService.
        return new RemoteDatasetQueryService(requestService);
    }

    public CatalogService getCatalogService() {
        throw new NotImplementedException("metadata");
    }

    @Override
    public Result afterGetResultFromWorkspace(Result result, String id) {
        if (result instanceof LegacyRemoteAndBDSDataset) {
            return RemoteLayerUpgrader.upgrade((LegacyRemoteAndBDSDataset) result);
        } else {
            return result;
        }
    }
}
