/*
 * Adds a catalog service and a user-managed tool factory to the SQL Server connector. The catalog
 * is built once in the constructor and returned on every call, while each getToolFactory call
 * builds a new factory bound to this connector.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.ToolFactory;
import com.esri.insights.api.metadata.CatalogServiceProvider;

import javax.sql.DataSource;

/**
 * User managed connector for Sql Server.
 */
public abstract class SqlServerConnectorUserManaged extends SqlServerConnector implements CatalogServiceProvider {

  private final SqlServerCatalogService catalog;

  public SqlServerConnectorUserManaged(String connectorId, DataSource dataSource, ServiceBundle services) {
    super(connectorId, dataSource, services);
    // Built after the superclass constructor has checked the data source; the write permission
    // reported at this point is fixed into the catalog.
    this.catalog = new SqlServerCatalogService(dataSource, hasWritePermission());
  }

  @Override
  public ToolFactory getToolFactory() {
    return new SqlServerToolFactoryUserManaged(this);
  }

  @Override
  public SqlServerCatalogService getCatalogService() {
    return catalog;
  }

}
