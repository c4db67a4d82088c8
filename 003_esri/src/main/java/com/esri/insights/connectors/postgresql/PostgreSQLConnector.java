/*
 * Turns tool requests against one PostgreSQL connection into tool instances and refuses those this
 * connection cannot run. createTool first asks the base connector and only builds AddPostgres
 * itself, for AddDataParameters. The protected create* overrides wrap base-class construction with
 * checks and return null to refuse a tool. Two values fixed at construction drive these checks:
 * readOnly, read by verifyReadWrite, getInsertService and the catalog service, and the inherited
 * spatialType, read by verifySpatialType. The connector serves as its own ToolFactory and
 * ReferenceCleaner. It builds catalog, index and reference-cleaning services fresh on each call
 * from the shared postgresDatasource.
 */
package com.esri.insights.connectors.postgresql;

import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ReferenceCleaner;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolFactory;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.analysis.AddDataParameters;
import com.esri.insights.api.analysis.AddFeatureSetParameters;
import com.esri.insights.api.analysis.AnalyzeFileParameters;
import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.CalcDensityParameters;
import com.esri.insights.api.analysis.CheckGeometricPropertiesSupportParameters;
import com.esri.insights.api.analysis.CopyParameters;
import com.esri.insights.api.analysis.CreateTableParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FilterParameters;
import com.esri.insights.api.analysis.FindNearestParameters;
import com.esri.insights.api.analysis.GeometricPropertiesParameters;
import com.esri.insights.api.analysis.ImportFileParameters;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.LocateParameters;
import com.esri.insights.api.analysis.SnapshotParameters;
import com.esri.insights.api.analysis.SpatialAggregateParameters;
import com.esri.insights.api.metadata.CatalogServiceProvider;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.PostgresConnector;
import com.esri.insights.connectors.postgresql.base.PostgresIndexService;
import com.esri.insights.connectors.postgresql.base.ReferenceCleanerService;
import com.esri.insights.connectors.postgresql.base.STGeometryRelease;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.tools.AddFeatureSetTool;
import com.esri.insights.connectors.postgresql.base.tools.CopyTool;
import com.esri.insights.connectors.postgresql.base.tools.FilterTool;
import com.esri.insights.connectors.postgresql.base.tools.JoinTool;
import com.esri.insights.connectors.postgresql.base.tools.SnapshotTool;
import com.esri.insights.connectors.postgresql.base.tools.SpatialAggregateTool;
import com.esri.insights.connectors.postgresql.base.tools.upload.AnalyzeFileTool;
import com.esri.insights.connectors.postgresql.base.tools.upload.ImportFileTool;
import com.esri.insights.connectors.postgresql.tools.AddPostgres;
import com.esri.insights.connectors.postgresql.tools.BufferTool;
import com.esri.insights.connectors.postgresql.tools.CalcDensityToolPostgres;

import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

public class PostgreSQLConnector extends PostgresConnector implements CatalogServiceProvider {
  private static final Logger LOG = LoggerFactory.getLogger(PostgreSQLConnector.class);
  /**
   * Connection id: returned by getId, passed to each index service, and compared with the
   * datasets' connector ids when deciding whether a read-only join can run here.
   */
  private final String id;
  /**
   * Fixed at construction. When true, verifyReadWrite refuses, getInsertService throws, and the
   * catalog service is created with its write flag off.
   */
  private final boolean readOnly;

  public PostgreSQLConnector(
      String id,
      DataSource dataSource,
      SpatialType spatialType,
      boolean readOnly,
      ServiceBundle services,
      STGeometryRelease stGeometryRelease) {
    super(dataSource, services, spatialType, stGeometryRelease);
    this.id = id;
    this.readOnly = readOnly;
  }

  /**
   * Fetches a prior result by id through the raw Dataset class, so the wildcard element type is
   * not checked at runtime.
   */
  private static Dataset<? extends Field> getDataset(
      ResultProvider resultProvider, String dataset) {
    return resultProvider.get(dataset, Dataset.class);
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public ToolFactory getToolFactory() {
    return this;
  }

  @Override
  public ReferenceCleaner getReferenceCleaner() {
    return this;
  }

  /**
   * Base-class tools take precedence; this override only adds AddDataParameters handling and
   * returns empty for anything neither of them handles.
   */
  @Override
  public Optional<Tool> createTool(
      ToolParameters toolParameters, ResultProvider resultProvider, ExecutionType executionType) {
    Optional<Tool> tool = super.createTool(toolParameters, resultProvider, executionType);
    if (tool.isPresent()) {
      return tool;
    }
    if (toolParameters instanceof AddDataParameters) {
      // Add-data is tied to WORKSPACE execution through executionType.requires before the tool is
      // built.
      executionType.requires(ExecutionType.WORKSPACE);
      return Optional.of(
          new AddPostgres((AddDataParameters) toolParameters, getCatalogService(), extentService));
    }
    return Optional.empty();
  }

  @Override
  public PostgreSQLCatalogService getCatalogService() {
    // A new catalog service is built on each call; it is writable exactly when this connection is
    // not read-only.
    return new PostgreSQLCatalogService(postgresDatasource, spatialType, !readOnly);
  }

  @Override
  protected Tool createTableTool(CreateTableParameters createTableParameters) {
    // Returning null refuses the tool for this connection; the same pattern repeats in the
    // overrides below.
    if (!verifyReadWrite(createTableParameters)) {
      return null;
    }
    return super.createTableTool(createTableParameters);
  }

  @Override
  protected AddFeatureSetTool createAddFeatureSet(AddFeatureSetParameters toolParameters) {
    if (!verifyReadWrite(toolParameters)) {
      return null;
    }
    // The spatial check applies only when the feature set carries geometry. Attribute-only feature
    // sets are still accepted on a connection whose spatialType is NONE.
    if (toolParameters.getParams().hasGeometry() && !verifySpatialType(toolParameters)) {
      return null;
    }
    return super.createAddFeatureSet(toolParameters);
  }

  @Override
  protected Tool createBufferTool(
      BufferParameters toolParameters,
      ResultProvider resultProvider,
      DatasetImporterPostgres datasetImporter) {
    if (!verifyReadWrite(toolParameters)) {
      return null;
    }
    // Unlike most overrides, buffer is built here rather than by the base class, with a fresh SQL
    // runner for each tool.
    Dataset<? extends Field> dataset =
        getDataset(resultProvider, toolParameters.getParams().getDataset());
    return new BufferTool(
        dataset, toolParameters.getParams(), createSQLRunner(), extentService, datasetImporter);
  }

  @Override
  protected Tool createCopyTool(
      CopyParameters parameters,
      ResultProvider resultProvider,
      DatasetImporterPostgres datasetImporter) {
    if (!verifyReadWrite(parameters)) {
      return null;
    }
    // Copy needs only the source dataset and the importer, with no SQL runner.
    Dataset<? extends Field> ds = getDataset(resultProvider, parameters.getParams().getDataset());
    return new CopyTool(ds, datasetImporter);
  }

  @Override
  protected Tool createSnapshotTool(
      SnapshotParameters toolParameters,
      ResultProvider resultProvider,
      DatasetImporterPostgres datasetImporter) {
    if (!verifyReadWrite(toolParameters)) {
      return null;
    }
    // Snapshot resolves its input dataset from getInDataset rather than from getParams.
    Dataset<? extends Field> ds = getDataset(resultProvider, toolParameters.getInDataset());
    return new SnapshotTool(toolParameters, ds, createSQLRunner(), datasetImporter);
  }

  @Override
  protected Tool createFindNearestTool(
      FindNearestParameters toolParameters,
      ResultProvider resultProvider,
      DatasetImporterPostgres datasetImporter) {
    if (!verifyReadWrite(toolParameters)) {
      return null;
    }
    return super.createFindNearestTool(toolParameters, resultProvider, datasetImporter);
  }

  @Override
  protected SpatialAggregateTool createSpatialAggregateTool(
      SpatialAggregateParameters toolParameters,
      ResultProvider resultProvider,
      DatasetImporterPostgres datasetImporter) {
    if (!verifyReadWrite(toolParameters)) {
      return null;
    }
    return super.createSpatialAggregateTool(toolParameters, resultProvider, datasetImporter);
  }

  @Override
  protected Tool createCheckGeometricPropertiesSupportTool(
      CheckGeometricPropertiesSupportParameters toolParameters, ResultProvider resultProvider) {
    if (!verifyReadWrite(toolParameters)) {
      return null;
    }
    return super.createCheckGeometricPropertiesSupportTool(toolParameters, resultProvider);
  }

  @Override
  protected Tool createGeometricPropertiesTool(
      GeometricPropertiesParameters toolParameters,
      ResultProvider resultProvider,
      DatasetImporterPostgres datasetImporter) {
    if (!verifyReadWrite(toolParameters)) {
      return null;
    }
    return super.createGeometricPropertiesTool(toolParameters, resultProvider, datasetImporter);
  }

  @Override
  protected Tool createLocateTool(
      LocateParameters<?> toolParameters,
      ResultProvider resultProvider,
      DatasetImporterPostgres datasetImporter) {
    // Spatial support is checked first. Because of short-circuiting, a connection lacking it logs
    // only the spatial-type trace, not the read-only one.
    if (!verifySpatialType(toolParameters) || !verifyReadWrite(toolParameters)) {
      return null;
    }
    return super.createLocateTool(toolParameters, resultProvider, datasetImporter);
  }

  @Override
  protected JoinTool createJoinTool(
      JoinParameters toolParameters,
      ResultProvider resultProvider,
      DatasetImporterPostgres datasetImporter) {
    // Both datasets are resolved before the read-only check because that check compares their
    // connector ids; only the first join entry's right dataset is considered.
    Dataset<? extends Field> left =
        getDataset(resultProvider, toolParameters.getParams().getLeftDataset());
    Dataset<? extends Field> right =
        getDataset(
            resultProvider,
            toolParameters.getParams().getJoin().get(0).getRightDataset());

    // A read-only connection still allows a non-spatial join whose two datasets both belong to
    // this connector. For example, with readOnly true, left and right connector ids equal to id
    // and no spatial join, control falls through to super.
    if (!verifyReadWrite(toolParameters)) {
      if (toolParameters.getParams().hasSpatialJoin()
          || !this.getId().equals(left.getConnectorId())
          || !this.getId().equals(right.getConnectorId())) {
        return null;
      }
    }

    return super.createJoinTool(toolParameters, resultProvider, datasetImporter);
  }

  @Override
  protected AnalyzeFileTool createAnalyzeFileTool(AnalyzeFileParameters toolParameters) {
    if (!verifyReadWrite(toolParameters)) {
      return null;
    }
    return super.createAnalyzeFileTool(toolParameters);
  }

  @Override
  protected ImportFileTool createImportFileTool(ImportFileParameters toolParameters) {
    if (!verifyReadWrite(toolParameters)) {
      return null;
    }
    return super.createImportFileTool(toolParameters);
  }

  @Override
  protected Tool createFilterTool(
      FilterParameters toolParameters,
      ResultProvider resultProvider,
      ExecutionType executionType,
      DatasetImporterPostgres datasetImporter) {

    // Filtering needs write access only with a spatial dataset filter; plain filters run even on a
    // read-only connection.
    if (toolParameters.getParams().hasSpatialDatasetFilter() && !verifyReadWrite(toolParameters)) {
      return null;
    }

    // For filtering, the index service is created with ignoreCasingAndWhitespace set to true.
    final FilterTool.FilterToolServices filterToolServices =
        new FilterTool.FilterToolServices(
            createTableManagementService(), extentService, createIndexService(true));

    // The supplier gives FilterTool a freshly generated identifier with the ft_ prefix each time
    // it is asked.
    return new FilterTool(
        toolParameters.getParams(),
        filterToolServices,
        resultProvider,
        executionType,
        () -> PGUtils.generatePostgresIdentifier("ft_"),
        datasetImporter);
  }

  @Override
  protected Tool createCalcDensityTool(
      CalcDensityParameters toolParameters,
      ResultProvider resultProvider,
      DatasetImporterPostgres datasetImporter) {
    if (!verifyReadWrite(toolParameters)) {
      return null;
    }
    final String datasetId = toolParameters.getParams().getDataset();
    // The dataset is fetched as PostgresDataset, unlike the other tools, which take a generic
    // Dataset.
    return new CalcDensityToolPostgres(
        resultProvider.get(datasetId, PostgresDataset.class),
        toolParameters,
        datasetImporter,
        postgresDatasource,
        services.requestService(),
        extentService);
  }

  @Override
  public void deleteReferences(List<Reference> references) {
    // A new cleaner is built on each call, and the one datasource fills both of its datasource
    // arguments.
    new ReferenceCleanerService(postgresDatasource, postgresDatasource).deleteReferences(references);
  }

  @Override
  protected PostgresIndexService createIndexService(boolean ignoreCasingAndWhitespace) {
    // A new index service is built on each call for this connection id, with the datasource passed
    // in both datasource positions.
    return new PostgresIndexService(
        id, postgresDatasource, postgresDatasource, ignoreCasingAndWhitespace);
  }

  @Override
  public InsertService<PostgresDataset> getInsertService() {
    // Read-only connections fail fast with an exception instead of getting an insert service.
    if (readOnly) {
      throw InsightsException.unknown("Cannot create insert service for readonly connection.");
    }

    return super.getInsertService();
  }

  /**
   * Returns false for read-only connections and logs only at trace level, leaving callers to
   * decide what refusal means; per the message, the tool may then run against another database.
   */
  protected boolean verifyReadWrite(ToolParameters toolParameters) {
    if (readOnly) {
      LOG.trace(
          "Read-only connection to PostgreSQL database [{}]. Data might get copied to different database to execute tool [{}]",
          getId(),
          toolParameters.getClass().getSimpleName());
      return false;
    }
    return true;
  }

  private boolean verifySpatialType(ToolParameters toolParameters) {
    // A null spatialType is treated like NONE, so both refuse spatial tools.
    if (spatialType == null || spatialType == SpatialType.NONE) {
      LOG.trace(
          "Tool [{}] not supported on connection [{}] with spatialType {}",
          toolParameters.getType(),
          getId(),
          spatialType);
      return false;
    }
    return true;
  }
}
