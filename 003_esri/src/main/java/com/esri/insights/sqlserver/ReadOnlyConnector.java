/*
 * SQL Server connector variant that reports no write permission and supplies no reference cleaner,
 * returning null for it.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.api.ReferenceCleaner;
import com.esri.insights.api.ServiceBundle;

import javax.sql.DataSource;

public class ReadOnlyConnector extends SqlServerConnectorUserManaged {

  public ReadOnlyConnector(String id, DataSource dataSource, ServiceBundle services) {
    super(id, dataSource, services);
  }

  @Override
  public boolean hasWritePermission() {
    return false;
  }

  @Override
  public ReferenceCleaner getReferenceCleaner() {
    return null;
  }
}
