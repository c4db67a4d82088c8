/*
 * Connects to an ArcGIS Relational Data Store by extending the PostgreSQL connector with the SDE
 * spatial type and a second, SDS-managed data source. The Insights-managed data source goes to the
 * base class, while the SDS one is used for index services, reference cleanup and the SDS insert
 * service. Tool creation goes to the base class, with hosted-specific snapshot, filter, buffer and
 * density tools, and a Jupyter factory as fallback. Results read from a workspace are upgraded
 * from the legacy hosted format and then checked for portal access before being returned.
 */
package com.esri.insights.connectors.enterprise.hosted;

import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ReferenceCleaner;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolFactory;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.CalcDensityParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FilterParameters;
import com.esri.insights.api.analysis.FilterParams;
import com.esri.insights.api.analysis.SnapshotParameters;
import com.esri.insights.connectors.enterprise.hosted.dataset.legacy.Hosted;
import com.esri.insights.connectors.enterprise.hosted.tools.BufferToolHosted;
import com.esri.insights.connectors.enterprise.hosted.tools.CalcDensityTool;
import com.esri.insights.connectors.enterprise.hosted.tools.toolutils.FeatureServiceStore;
import com.esri.insights.connectors.postgresql.PostgresInsertService;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.PostgresConnector;
import com.esri.insights.connectors.postgresql.base.PostgresIndexService;
import com.esri.insights.connectors.postgresql.base.ReferenceCleanerService;
import com.esri.insights.connectors.postgresql.base.STGeometryRelease;
import com.esri.insights.connectors.postgresql.base.SdeSpatialReferenceService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.tools.FilterTool;
import com.esri.insights.connectors.postgresql.base.tools.SnapshotTool;
import com.esri.insights.jupyter.JupyterToolFactory;

import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

public class EnterpriseHostedConnector extends PostgresConnector {

  public static final String ID = "arcgis-relational-datastore";

  public static final SpatialType SPATIAL_TYPE = SpatialType.SDE;

  /**
   * Passed alongside the base data source to index and cleanup services, and on its own to the SDS
   * insert service.
   */
  private final DataSource sdsManagedDataSource;

  public EnterpriseHostedConnector(
      DataSource insightsManagedDatasource,
      DataSource sdsManagedDataSource,
      ServiceBundle services,
      STGeometryRelease stGeometryRelease) {
    super(insightsManagedDatasource, services, SPATIAL_TYPE, stGeometryRelease);
    this.sdsManagedDataSource = sdsManagedDataSource;
  }

  private static Dataset<? extends Field> getDataset(
      ResultProvider resultProvider,
      String dataset) {
    // Looks the dataset up in the result provider by its id, typed as Dataset.
    return resultProvider.get(dataset, Dataset.class);
  }

  private static Optional<Tool> createJupyterTool(
      ToolParameters toolParameters,
      ResultProvider resultProvider,
      ExecutionType executionType) {
    // A new Jupyter factory is built on each call.
    JupyterToolFactory toolsFactory = new JupyterToolFactory();
    return toolsFactory.createTool(toolParameters, resultProvider, executionType);
  }

  @Override
  public Optional<Tool> createTool(
      ToolParameters toolParameters,
      ResultProvider resultProvider,
      ExecutionType executionType) {
    // Base-class tools win; the Jupyter factory is asked only when the base returns empty, so a
    // tool type known to both always resolves to the base version.
    Optional<Tool> tool = super.createTool(toolParameters, resultProvider, executionType);
    if (tool.isPresent()) {
      return tool;
    } else {
      return createJupyterTool(toolParameters, resultProvider, executionType);
    }
  }

  @Override
  protected CalcDensityTool createCalcDensityTool(
      CalcDensityParameters toolParameters,
      ResultProvider resultProvider,
      DatasetImporterPostgres datasetImporter) {
    // Unlike the other tools, density also gets the request service and a feature-service store
    // built on it.
    FeatureServiceStore featureServiceProvider = new FeatureServiceStore(requestService);
    Dataset<? extends Field> ds = getDataset(resultProvider, toolParameters.getParams().getDataset());
    return new CalcDensityTool(
        toolParameters,
        ds,
        new PostgreSQLRunner(postgresDatasource),
        featureServiceProvider,
        requestService,
        datasetImporter);
  }

  @Override
  public String getId() {
    return ID;
  }

  /**
   * Returns the connector itself, which overrides createTool and the tool-specific builders.
   */
  @Override
  public ToolFactory getToolFactory() {
    return this;
  }

  @Override
  public ReferenceCleaner getReferenceCleaner() {
    return this;
  }

  @Override
  public void deleteReferences(List<Reference> references) {
    // A fresh cleanup service is built on both data sources for each call.
    new ReferenceCleanerService(postgresDatasource, sdsManagedDataSource).deleteReferences(references);
  }

  @Override
  protected SnapshotTool createSnapshotTool(
      SnapshotParameters toolParameters,
      ResultProvider resultProvider,
      DatasetImporterPostgres datasetImporter) {
    Dataset<? extends Field> ds = getDataset(resultProvider, toolParameters.getInDataset());
    return new SnapshotTool(
        toolParameters,
        ds,
        createSQLRunner(),
        datasetImporter);
  }

  @Override
  protected Tool createFilterTool(
      FilterParameters toolParameters,
      ResultProvider resultProvider,
      ExecutionType executionType,
      DatasetImporterPostgres datasetImporter) {
    FilterParams filterParams = toolParameters.getParams();
    FilterTool.FilterToolServices filterToolServices = new FilterTool.FilterToolServices(
        createTableManagementService(),
        extentService,
        createIndexService(true));
    // The supplier yields a new identifier from PGUtils with the ft_ prefix each time it is
    // called.
    return new FilterTool(
        filterParams,
        filterToolServices,
        resultProvider,
        executionType,
        () -> PGUtils.generatePostgresIdentifier("ft_"),
        datasetImporter);
  }

  @Override
  protected Tool createBufferTool(
      BufferParameters toolParameters,
      ResultProvider resultProvider,
      DatasetImporterPostgres datasetImporter) {
    BufferParameters.Params bufferParams = toolParameters.getParams();
    Dataset<? extends Field> ds = getDataset(resultProvider, toolParameters.getParams().getDataset());
    // The buffer tool receives PGUtils.generatePostgresIdentifier itself, not a supplier with a
    // fixed prefix.
    return new BufferToolHosted(
        ds,
        bufferParams,
        createSQLRunner(),
        extentService,
        PGUtils::generatePostgresIdentifier,
        datasetImporter);
  }

  @Override
  protected PostgresIndexService createIndexService(boolean ignoreCasingAndWhitespace) {
    // The connector id and both data sources are passed, and the flag is forwarded unchanged.
    return new PostgresIndexService(getId(), postgresDatasource, sdsManagedDataSource, ignoreCasingAndWhitespace);
  }

  /**
   * The runner, data source and spatial reference lookups all use the SDS data source with SDE
   * geometry; a new instance is returned on each call.
   */
  public InsertService<PostgresDataset> getSdsInsertService() {
    return new PostgresInsertService(
        new PostgreSQLRunner(sdsManagedDataSource),
        sdsManagedDataSource,
        this,
        SpatialType.SDE,
        new SdeSpatialReferenceService(sdsManagedDataSource),
        createIndexService(true));
  }

  @Override
  public Result afterGetResultFromWorkspace(Result result, String id) {
    // Legacy hosted results are upgraded first, so the access check below runs on the upgraded
    // result; a failed upgrade yields an error result instead.
    if (result instanceof Hosted) {
      result = new EnterpriseHostedUpgradeService(createSQLRunner())
          .upgrade((Hosted) result, id);
    }
    // The check is skipped when no request service is set. Only source items flagged for checking
    // are fetched, and checkAccess throws on failure, so one inaccessible item stops the result
    // from being returned.
    if (result instanceof PostgresDataset && requestService != null) {
      DatasetAuthorizationService datasetAuthorizationService = new DatasetAuthorizationService(requestService);
      List<PostgresDataset.SourceFeatureLayerItem> sourceItems = ((PostgresDataset) result).getSourceItems();
      for (PostgresDataset.SourceFeatureLayerItem sourceItem : sourceItems) {
        if (sourceItem.isCheckAccess()) {
          datasetAuthorizationService.checkAccess(sourceItem);
        }
      }
    }
    return result;
  }
}
