/*
 * Registers the hosted connector's result and source classes and checks that the PostgreSQL JDBC
 * driver can be loaded. It does not build connectors, as create always throws.
 */
package com.esri.insights.connectors.enterprise.hosted;

import com.esri.insights.api.ConnectorFactory;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultTypeProvider;
import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.analysis.source.SourceTypeProvider;
import com.esri.insights.connectors.enterprise.hosted.dataset.legacy.HostedMulti;
import com.esri.insights.connectors.enterprise.hosted.dataset.legacy.HostedSingle;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceJoin;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class EnterpriseHostedConnectorFactory implements ConnectorFactory, ResultTypeProvider, SourceTypeProvider {

  public static final String NAME = "ArcGIS Relational Data Store Connector";

  private static final Logger LOG = LoggerFactory.getLogger(EnterpriseHostedConnectorFactory.class);

  @Override
  public String getFactoryId() {
    return NAME;
  }

  @Override
  public EnterpriseHostedConnector create(String id, Map<String, String> settings, ServiceBundle services) {
    // Connectors of this type cannot be created through the factory; every call fails.
    throw new UnsupportedOperationException("create");
  }

  @Override
  public Collection<Class<? extends Result>> registerResultClasses() {
    // The legacy HostedSingle and HostedMulti types are listed beside PostgresDataset, so results
    // of those types are recognised alongside current ones.
    List<Class<? extends Result>> resultClasses = new ArrayList<>();
    resultClasses.add(PostgresDataset.class);
    resultClasses.add(HostedSingle.class);
    resultClasses.add(HostedMulti.class);
    return resultClasses;
  }

  @Override
  public Collection<Class<? extends Source>> registerSourceClasses() {
    // Table, SQL and join sources all use the PostgreSQL source classes.
    List<Class<? extends Source>> sourceClasses = new ArrayList<>();
    sourceClasses.add(PostgresSourceTable.class);
    sourceClasses.add(PostgresSourceSql.class);
    sourceClasses.add(PostgresSourceJoin.class);
    return sourceClasses;
  }

  @Override
  public boolean validate() {
    try {
      // Passing false loads the driver class without initialising it, so its static setup does not
      // run; the factory's own class loader is used. A missing driver is logged and reported as
      // invalid, not thrown.
      Class.forName("org.postgresql.Driver", false, getClass().getClassLoader());
      return true;
    } catch (ClassNotFoundException e) {
      LOG.error("PostgreSQL JDBC driver not found", e);
      return false;
    }
  }

}
