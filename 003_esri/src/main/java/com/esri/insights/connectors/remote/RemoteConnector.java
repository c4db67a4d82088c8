/*
 * Plugs remote feature-layer datasets into the host as a connector that is also its own tool
 * factory, so one object serves queries, tool creation and workspace reads. The constructor takes
 * the request service from the service bundle and passes that same instance to every query service
 * and AddRemoteLayer tool it creates. Workspace results pass through afterGetResultFromWorkspace,
 * which swaps legacy stored datasets for their upgraded form and leaves every other result
 * unchanged.
 */
package com.esri.insights.connectors.remote;

import com.esri.insights.api.Connector;
import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.ReferenceCleaner;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolFactory;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.connectors.remote.dataset.RemoteDataset;
import com.esri.insights.connectors.remote.legacy.LegacyRemoteAndBDSDataset;
import com.esri.insights.connectors.remote.tools.AddRemoteLayer;
import com.esri.insights.connectors.remote.tools.AddRemoteLayerParameters;

import java.util.Optional;

import org.apache.commons.lang3.NotImplementedException;

public class RemoteConnector implements Connector<RemoteDataset>, ToolFactory {

  /**
   * Returned both by getId and by RemoteLayer.getConnectorId, which is what ties stored remote
   * layers back to this connector.
   */
  public final static String ID = "remote-connector";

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
    return this;
  }

  @Override
  public ReferenceCleaner getReferenceCleaner() {
    return null;
  }

  @Override
  public Optional<Tool> createTool(ToolParameters toolParameters,
                                   ResultProvider resultProvider,
                                   ExecutionType executionType) {
    // Only AddRemoteLayerParameters produce a tool, and only that case registers the WORKSPACE
    // execution requirement; any other parameter type yields an empty Optional.
    if (toolParameters instanceof AddRemoteLayerParameters) {
      executionType.requires(ExecutionType.WORKSPACE);
      AddRemoteLayerParameters addRemoteLayerParameters = (AddRemoteLayerParameters) toolParameters;
      return Optional.of(new AddRemoteLayer(addRemoteLayerParameters.getParams(), requestService));
    }
    return Optional.empty();
  }

  @Override
  public QueryService<RemoteDataset> getQueryService() {
    // A new query service is built on each call, and it shares this connector's request service.
    return new RemoteDatasetQueryService(requestService);
  }

  @Override
  public InsertService<RemoteDataset> getInsertService() {
    throw new NotImplementedException("insert");
  }

  @Override
  public Result afterGetResultFromWorkspace(Result result, String id) {
    if (result instanceof LegacyRemoteAndBDSDataset) {
      // legacy remote results read from the workspace are upgraded to RemoteLayer objects
      return RemoteLayerUpgrader.upgrade((LegacyRemoteAndBDSDataset) result);
    } else {
      return result;
    }
  }

}
