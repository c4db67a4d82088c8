/*
 * A base SQL Server connector that owns one data source and one SQLServerSQLRunner built from it.
 * The extent and cardinality services created in the constructor share that runner. The index,
 * project, query, insert and importer services are built anew on each call over the same runner,
 * and several of them take the subclass's hasWritePermission answer. Insert service creation
 * refuses read-only connections. ADS datasets read back from the workspace are upgraded through a
 * SQL Server dialect support object over the same data source.
 */
package com.esri.insights.sqlserver;

import com.esri.ads2.dialect.impl.sqlserver.SQLServerSupportImpl;
import com.esri.insights.ads.AdsDataset;
import com.esri.insights.api.Connector;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ReferenceCleaner;
import com.esri.insights.api.Result;
import com.esri.insights.api.ServiceBundle;
import com.esri.insights.sqlserver.ads.SqlServerAdsUpgrader;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.tools.toolutils.ProjectService;

import java.util.List;
import java.util.Objects;

import javax.sql.DataSource;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Microsoft SQL Server connector.
 */
public abstract class SqlServerConnector implements Connector<SqlServerDataset>, ReferenceCleaner {

  protected final SqlServerServiceBundle services;
  protected final DataSource dataSource;
  private final String connectorId;
  private final SQLServerSQLRunner sqlRunner;
  private final ExtentService extentService;
  private final CardinalityServiceMSSQL cardinalityService;

  public SqlServerConnector(String connectorId, DataSource dataSource, ServiceBundle services) {
    this.connectorId = connectorId;
    // Fails at construction with a named message rather than later inside the runner or services.
    this.dataSource = Objects.requireNonNull(dataSource, "SqlServerConnector missing dataSource");
    this.sqlRunner = new SQLServerSQLRunner(dataSource);
    this.extentService = new ExtentService(sqlRunner);
    this.cardinalityService = new CardinalityServiceMSSQL(sqlRunner);
    // A null bundle is tolerated; the connector then gets a SqlServerServiceBundle holding a null
    // request service.
    if (services != null) {
      this.services = new SqlServerServiceBundle(services.requestService());
    } else {
      this.services = new SqlServerServiceBundle(null);
    }
  }

  /**
   * @return true if the connector has permissions to modify the data source
   */
  public abstract boolean hasWritePermission();

  public DatasetImporterSqlServer getDatasetImporter() {
    // The importer receives the negated permission, so true here means the connection is
    // read-only.
    return new DatasetImporterSqlServer(this, !hasWritePermission(), getSqlRunner(), false);
  }

  public SqlServerServiceBundle getServices() {
    return services;
  }

  public ExtentService getExtentService() {
    return extentService;
  }

  public SQLServerSQLRunner getSqlRunner() {
    return sqlRunner;
  }

  public SqlServerIndexService getIndexService() {
    // A new index service is built per call, carrying this connector's id and current write
    // permission.
    return new SqlServerIndexService(this.connectorId, getSqlRunner(), hasWritePermission());
  }

  public ProjectService getProjectService() {
    // Each project service gets its own freshly built index service.
    return new ProjectService(getSqlRunner(), getIndexService());
  }

  public CardinalityServiceMSSQL getCardinalityService() {
    return this.cardinalityService;
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  @Override
  public String getId() {
    return this.connectorId;
  }

  @Override
  public ReferenceCleaner getReferenceCleaner() {
    return this;
  }

  @Override
  public QueryService<SqlServerDataset> getQueryService() {
    return new SqlServerQueryService(getToolFactory(), getSqlRunner());
  }

  @Override
  public InsertService<SqlServerDataset> getInsertService() {
    // Checked before construction so a read-only connector never hands out an insert service.
    if (!hasWritePermission()) {
      throw InsightsException.unknown("Cannot create insert service for readonly connection.");
    }
    return new SqlServerInsertService(getSqlRunner(), getDataSource(), this, getIndexService());
  }

  @Override
  public void deleteReferences(List<Reference> references) {
    throw new NotImplementedException("deleteReferences");
  }

  /**
   * Upgrades ADS datasets read from the workspace.
   *
   * @param result retrieved Result object
   * @param id     id of the resource tied to this result
   * @return the upgraded dataset, or the result unchanged if it is not an ADS dataset
   */
  @Override
  public Result afterGetResultFromWorkspace(Result result, String id) {
    if (result instanceof AdsDataset) {
      // A new dialect support object is built over this connector's data source on each upgrade.
      return new SqlServerAdsUpgrader((AdsDataset) result, new SQLServerSupportImpl(this.getDataSource())).upgrade();
    } else {
      return result;
    }
  }
}
