/*
 * Wires one SAP HANA connection into the connector API. The constructor builds a single
 * HanaSQLRunner over the given DataSource and hands it to every long-lived service, so they all
 * share one connection pool. Catalog, cardinality, extent, spatial-reference, importer and
 * time-interval services are built once and returned as they are. Query, insert, tool-factory and
 * reference-cleaner objects are created fresh on each getter call. Write permission in the
 * connection details decides how the catalog and importer are configured and whether an insert
 * service can be obtained at all, and AdsDataset results read back from a workspace are upgraded
 * in afterGetResultFromWorkspace.
 */
package com.esri.insights.saphana;

import com.esri.ads2.dialect.impl.hana.SAPHANASupportImpl;
import com.esri.insights.ads.AdsDataset;
import com.esri.insights.api.Connector;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.ReferenceCleaner;
import com.esri.insights.api.Result;
import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.ToolFactory;
import com.esri.insights.api.metadata.CatalogServiceProvider;
import com.esri.insights.saphana.ads.HanaAdsUpgrader;
import com.esri.insights.saphana.catalog.HanaCatalogService;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.esri.insights.saphana.tools.HanaExtentService;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.sql.DataSource;

public class HanaConnector implements Connector<HanaDataset>, CatalogServiceProvider, HanaToolFactory.ToolFactoryDependencies {
  private final DataSource dataSource;
  private final HanaSQLRunner hanaRunner;
  private final String id;
  private final ServiceBundle services;
  private final HanaConnectionDetails hanaConnectionDetails;
  private final HanaCatalogService hanaCatalogService;
  private final CardinalityServiceHana hanaCardinalityService;
  private final HanaExtentService hanaExtentService;
  private final HanaSpatialReferenceService hanaSpatialReferenceService;
  private final DatasetImporterHana hanaDatasetImporter;
  private final HanaTimeIntervalService hanaTimeIntervalService;

  /**
   * Construction order matters: the runner must exist before any service that takes it, and the
   * spatial reference service must exist before the catalog and importer, which both receive it.
   */
  HanaConnector(String id, DataSource dataSource, HanaConnectionDetails details, ServiceBundle services) {
    this.id = id;
    this.hanaConnectionDetails = details;
    // A null DataSource fails fast here with a NullPointerException carrying this message; id,
    // details and services are stored without a check.
    this.dataSource = Objects.requireNonNull(dataSource, "SapHana Connector missing Datasource");
    this.hanaRunner = new HanaSQLRunner(this.dataSource);
    this.hanaCardinalityService = new CardinalityServiceHana(hanaRunner);
    this.hanaExtentService = new HanaExtentService(hanaRunner);
    this.hanaSpatialReferenceService = new HanaSpatialReferenceService(hanaRunner);
    this.hanaCatalogService = new HanaCatalogService(hanaRunner, dataSource, hanaSpatialReferenceService,
                                                     hanaConnectionDetails.hasWritePermission(),
                                                     hanaConnectionDetails.hasGDB());
    // The importer is given the negation of the write permission, while the catalog above gets the
    // permission itself, so the two flags carry opposite meanings.
    this.hanaDatasetImporter = new DatasetImporterHana(this, !hanaConnectionDetails.hasWritePermission(), hanaRunner, hanaSpatialReferenceService);
    this.services = services;
    this.hanaTimeIntervalService = new HanaTimeIntervalService(hanaRunner);
  }

  @Override
  public QueryService<HanaDataset> getQueryService() {
    // Each call returns a new query service bound to a new tool factory, so nothing query-specific
    // is kept on the connector.
    return new HanaQueryService(hanaRunner, getToolFactory());
  }

  @Override
  public InsertService<HanaDataset> getInsertService() {
    // Read-only connections throw here instead of returning a service, so callers need write
    // permission before asking for one.
    if (!getHanaConnectionDetails().hasWritePermission()) {
      throw InsightsException.unknown("Cannot create insert service for readonly connection.");
    }
    return new HanaInsertService(hanaRunner, this, hanaSpatialReferenceService);
  }

  /**
   * This implementation never returns null, because the field is always assigned in the
   * constructor.
   */
  @Nullable
  @Override
  public HanaCatalogService getCatalogService() {
    return hanaCatalogService;
  }

  @Override
  public String getId() {
    return this.id;
  }

  @Override
  public ToolFactory getToolFactory() {
    return new HanaToolFactory(this);
  }

  @Override
  public ReferenceCleaner getReferenceCleaner() {
    return new HanaReferenceCleaner(hanaRunner, hanaConnectionDetails);
  }

  @Override
  public HanaSQLRunner getRunner() {
    return this.hanaRunner;
  }

  @Override
  public CardinalityServiceHana getCardinalityService() {
    return this.hanaCardinalityService;
  }

  @Override
  public HanaExtentService getExtentService() {
    return hanaExtentService;
  }

  @Override
  public HanaSpatialReferenceService getHanaSpatialReferenceService() {
    return this.hanaSpatialReferenceService;
  }

  @Override
  public DatasetImporterHana getHanaDatasetImporter() {
    return this.hanaDatasetImporter;
  }

  @Override
  public DataSource getDataSource() {
    return this.dataSource;
  }

  @Override
  public ServiceBundle getServices() {
    return this.services;
  }

  @Override
  public HanaConnectionDetails getHanaConnectionDetails() {
    return this.hanaConnectionDetails;
  }

  @Override
  public HanaTimeIntervalService getHanaTimeIntervalService() {
    return hanaTimeIntervalService;
  }

  @Override
  public Result afterGetResultFromWorkspace(Result result, String id) {
    // Only AdsDataset results are upgraded, using a SAPHANASupportImpl built per call over this
    // connector's DataSource; any other result is returned unchanged.
    if (result instanceof AdsDataset) {
      return new HanaAdsUpgrader((AdsDataset) result, new SAPHANASupportImpl(this.getDataSource()),
                                 this.getHanaSpatialReferenceService(), this.getExtentService()).upgrade();
    }
    return result;
  }
}
