/*
 * Connector whose only tool adds a portal feature layer. createTool accepts AddPortalFeatureLayer
 * parameters and builds a tool from collaborators made new on each call, using the request service
 * and the enterprise DataSource kept since construction. The connector is its own tool factory. It
 * has no reference cleaner, and its query and insert services throw NotImplementedException.
 */
package com.esri.insights.connectors.enterprise.portal;

import com.esri.insights.api.Connector;
import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.ReferenceCleaner;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolFactory;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.connectors.enterprise.portal.tools.AddPortalEnterpriseFeatureLayerTool;
import com.esri.insights.connectors.portal.params.AddPortalFeatureLayer;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.portal.FeatureLayerItemProviderImpl;

import java.util.Optional;

import javax.sql.DataSource;

import org.apache.commons.lang3.NotImplementedException;

public class PortalEnterpriseConnector implements Connector, ToolFactory {

  public static final String ID = "connector-portal-enterprise";
  private final DataItemProvider dataItemProvider;
  private final RequestService requestService;
  private final DataSource enterpriseDataSource;

  public PortalEnterpriseConnector(DataItemProvider dataItemProvider, ServiceBundle services, DataSource enterpriseDataSource) {
    this.dataItemProvider = dataItemProvider;
    this.requestService = services.requestService();
    this.enterpriseDataSource = enterpriseDataSource;

  }

  /**
   * Each call creates a new AdminFeatureServiceInfoProviderEnterprise, which reads the config
   * store from SiteManager, plus a FeatureLayerItemProviderImpl and a PostgreSQLRunner over the
   * same shared DataSource.
   */
  private AddPortalEnterpriseFeatureLayerTool createAddDataTool(AddPortalFeatureLayer toolParameters) {
    AddPortalFeatureLayer.Params params = toolParameters.getParams();
    return new AddPortalEnterpriseFeatureLayerTool(
        params.getUrl(),
        params.isLowerCaseFieldNames(),
        new AdminFeatureServiceInfoProviderEnterprise(requestService.portal()),
        new FeatureLayerItemProviderImpl(requestService),
        dataItemProvider,
        new PostgreSQLRunner(enterpriseDataSource)
    );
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
    // AddPortalFeatureLayer is abstract, so a match is an instance of one of its subclasses. Any
    // other parameter type yields an empty Optional.
    if (toolParameters instanceof AddPortalFeatureLayer) {
      return Optional.of(createAddDataTool((AddPortalFeatureLayer) toolParameters));
    }
    return Optional.empty();
  }

  @Override
  public QueryService getQueryService() {
    // Callers must not request query or insert services from this connector.
    throw new NotImplementedException("query");
  }

  @Override
  public InsertService getInsertService() {
    throw new NotImplementedException("insert");
  }
}
