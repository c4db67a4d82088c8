/*
 * Connects the Insights tool and query framework to an Oracle database. The constructor builds one
 * OracleRunner over the data source and uses it to create shared index, extent, cardinality,
 * project, catalog and spatial reference services, which it then passes into the tools. createTool
 * picks a factory method from the runtime type of the parameters. Many branches need write
 * permission, and some also require WORKSPACE execution. deleteReferences drops table references:
 * it drops the tables first, then deletes their USER_SDO_GEOM_METADATA rows. Workspace results
 * that are ADS datasets are upgraded before they are handed back.
 */
package com.esri.insights.oracle;

import com.esri.ads2.dialect.impl.oracle.OracleSupportImpl;
import com.esri.insights.ads.AdsDataset;
import com.esri.insights.api.Connector;
import com.esri.insights.api.CreateTableResult;
import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ReferenceCleaner;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolFactory;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.analysis.AddDataParameters;
import com.esri.insights.api.analysis.AddFeatureSetParameters;
import com.esri.insights.api.analysis.AggregateParameters;
import com.esri.insights.api.analysis.AppendGeometryParameters;
import com.esri.insights.api.analysis.AppendParameters;
import com.esri.insights.api.analysis.BoxPlotParameters;
import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.CalcDensityParameters;
import com.esri.insights.api.analysis.CalcFieldParameters;
import com.esri.insights.api.analysis.CheckGeometricPropertiesSupportParameters;
import com.esri.insights.api.analysis.CopyParameters;
import com.esri.insights.api.analysis.CreateTableParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FilterParameters;
import com.esri.insights.api.analysis.FilterParams;
import com.esri.insights.api.analysis.ForecastParameters;
import com.esri.insights.api.analysis.GeometricPropertiesParameters;
import com.esri.insights.api.analysis.HistogramParameters;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.LocateParameters;
import com.esri.insights.api.analysis.MeanCenterParameters;
import com.esri.insights.api.analysis.MovingAverageParameters;
import com.esri.insights.api.analysis.OLSParameters;
import com.esri.insights.api.analysis.STLParameters;
import com.esri.insights.api.analysis.SnapshotParameters;
import com.esri.insights.api.analysis.SpatialAggregateParameters;
import com.esri.insights.api.analysis.TimeSeriesParameters;
import com.esri.insights.api.analysis.TrendLineParameters;
import com.esri.insights.api.featurelayer.GenerateRendererParameters;
import com.esri.insights.api.metadata.CatalogServiceProvider;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.oracle.ads.OracleAdsUpgrader;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.db.DBRelease;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.services.CardinalityServiceOracle;
import com.esri.insights.oracle.services.OracleCatalogService;
import com.esri.insights.oracle.services.OracleExtentService;
import com.esri.insights.oracle.services.OracleIndexService;
import com.esri.insights.oracle.services.OracleInsertService;
import com.esri.insights.oracle.services.OracleProjectService;
import com.esri.insights.oracle.services.OracleQueryService;
import com.esri.insights.oracle.services.OracleSpatialReferenceService;
import com.esri.insights.oracle.services.OracleTimeIntervalService;
import com.esri.insights.oracle.tools.analysis.AddDataTool;
import com.esri.insights.oracle.tools.analysis.AddFeatureSetTool;
import com.esri.insights.oracle.tools.analysis.AggregateTool;
import com.esri.insights.oracle.tools.analysis.AppendGeometryTool;
import com.esri.insights.oracle.tools.analysis.BoxPlotTool;
import com.esri.insights.oracle.tools.analysis.CalcDensityToolOracle;
import com.esri.insights.oracle.tools.analysis.CalcFieldTool;
import com.esri.insights.oracle.tools.analysis.CheckGeometricPropertiesSupportTool;
import com.esri.insights.oracle.tools.analysis.CopyTool;
import com.esri.insights.oracle.tools.analysis.CreateTableTool;
import com.esri.insights.oracle.tools.analysis.FilterTool;
import com.esri.insights.oracle.tools.analysis.ForecastTool;
import com.esri.insights.oracle.tools.analysis.GenerateRendererTool;
import com.esri.insights.oracle.tools.analysis.GeometricPropertiesTool;
import com.esri.insights.oracle.tools.analysis.HistogramTool;
import com.esri.insights.oracle.tools.analysis.JoinTool;
import com.esri.insights.oracle.tools.analysis.LocateCoordinatesToolOracle;
import com.esri.insights.oracle.tools.analysis.MeanCenterTool;
import com.esri.insights.oracle.tools.analysis.MovingAverageTool;
import com.esri.insights.oracle.tools.analysis.OLSTool;
import com.esri.insights.oracle.tools.analysis.STLTool;
import com.esri.insights.oracle.tools.analysis.SnapshotToolOracle;
import com.esri.insights.oracle.tools.analysis.SpatialAggregateTool;
import com.esri.insights.oracle.tools.analysis.TimeseriesTool;
import com.esri.insights.oracle.tools.analysis.TrendlineToolLinear;
import com.esri.insights.oracle.tools.analysis.TrendlineToolPolynomial;
import com.esri.insights.oracle.tools.toolutils.FeatureSetImporter;
import com.esri.insights.oracle.utils.OracleUtils;
import com.esri.insights.tools.AppendTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import static com.esri.insights.api.CancellationService.noop;
import static com.esri.insights.api.ExecutionType.WORKSPACE;
import static com.esri.insights.oracle.db.DBRelease.ORACLE_RELEASE_11;
import static com.esri.insights.oracle.db.DBRelease.getRelease;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;

/**
 * Acts as its own tool factory and reference cleaner. getToolFactory and getReferenceCleaner both
 * return this, so the query service and the framework call back into createTool and
 * deleteReferences on this same object.
 */
public class OracleConnector implements Connector<OracleDataset>, CatalogServiceProvider, ToolFactory, ReferenceCleaner {
  private static final Logger LOG = LoggerFactory.getLogger(OracleConnector.class);
  private final DataSource dataSource;
  /**
   * Passed unchanged into the aggregate, calculate field, join and filter tools. It is not read
   * anywhere else in this class.
   */
  private final boolean fuzzyMatch;
  private final String id;
  private final OracleRunner sqlRunner;
  private final Version version;
  /**
   * This is the effective write flag, not the raw one from the connection details. It gates the
   * insert service, copy, the join read-only check, the datasetImporter read-only mode and every
   * verifyReadWrite branch in createTool.
   */
  private final boolean hasWritePermission;
  private final boolean hasGDB;
  private final ServiceBundle services;
  private final OracleIndexService indexService;
  private final OracleExtentService extentService;
  private final CardinalityServiceOracle cardinalityService;
  private final OracleProjectService projectService;

  private final OracleCatalogService catalogService;

  private final OracleSpatialReferenceService oracleSpatialReferenceService;
  private final SpatialType targetSpatialType;
  /**
   * Built once and shared by most tools. It is created in read-only mode whenever
   * hasWritePermission is false.
   */
  private final DatasetImporterOracle datasetImporter;

  public OracleConnector(String id,
                         DataSource dataSource,
                         ConnectionDetails details,
                         ServiceBundle services,
                         SpatialType targetSpatialType,
                         boolean fuzzyMatch) {
    this.id = id;
    this.version = details.getVersion();
    // Release 11 forces read-only even when the details grant write access. For example, if
    // details.hasWritePermission() is true but the release resolves to ORACLE_RELEASE_11, the flag
    // is false, and every write-gated tool on this connection declines.
    this.hasWritePermission = details.hasWritePermission() && DBRelease.getRelease(version.getRelease()) != ORACLE_RELEASE_11;
    this.hasGDB = details.hasGDB();
    // Fails with a NullPointerException carrying this message before any service is built over the
    // data source.
    this.dataSource = Objects.requireNonNull(dataSource, "OracleConnector missing dataSource");
    this.fuzzyMatch = fuzzyMatch;
    // This single runner is handed to every service and tool built here, so they all run their SQL
    // through the same data source.
    this.sqlRunner = new OracleRunner(this.dataSource);
    oracleSpatialReferenceService = new OracleSpatialReferenceService(sqlRunner);
    // The catalog service takes the raw data source and the already-computed write flag, not the
    // runner. It must be built before the index service, which receives it.
    catalogService = new OracleCatalogService(this.dataSource, targetSpatialType, hasWritePermission);
    this.services = services;
    // Construction order matters here. The index service needs catalogService, and projectService
    // below needs indexService, so reordering these lines would pass null references.
    indexService = new OracleIndexService(id, sqlRunner, hasWritePermission, catalogService);
    extentService = new OracleExtentService(sqlRunner);
    cardinalityService = new CardinalityServiceOracle(sqlRunner);
    projectService = new OracleProjectService(sqlRunner, indexService);

    this.targetSpatialType = targetSpatialType;
    // This runs last, after every other field is assigned, because the importer is handed this
    // connector while the constructor is still running. It gets the inverse of the write flag as
    // its read-only argument.
    datasetImporter = new DatasetImporterOracle(this, !hasWritePermission, targetSpatialType, sqlRunner);
  }

  /**
   * Looks the dataset up by id through the raw Dataset class, so the caller gets whatever Dataset
   * subtype the provider holds for that id.
   */
  private static Dataset<? extends Field> getDataset(final ResultProvider resultProvider, final String dataset) {
    return resultProvider.get(dataset, Dataset.class);
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  public OracleRunner getSqlRunner() {
    return sqlRunner;
  }

  public boolean isHasWritePermission() {
    return hasWritePermission;
  }

  @Override
  public QueryService<OracleDataset> getQueryService() {
    // A new query service is created on each call. It receives this connector as its tool factory,
    // so queries build their tools through createTool.
    return new OracleQueryService(version, sqlRunner, getToolFactory());
  }

  @Override
  public InsertService<OracleDataset> getInsertService() {
    // A read-only connection fails here with an InsightsException instead of returning a service.
    // This also makes createAppendTool throw on read-only connections.
    if (!hasWritePermission()) {
      throw InsightsException.unknown("Cannot create insert service for readonly connection.");
    }
    return new OracleInsertService(sqlRunner, this, oracleSpatialReferenceService, indexService);
  }

  @Nullable
  @Override
  public OracleCatalogService getCatalogService() {
    // Returns the instance created in the constructor. That field is final and always assigned, so
    // this method does not return null in practice.
    return catalogService;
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

  public Version getVersion() {
    return version;
  }

  public boolean hasWritePermission() {
    return hasWritePermission;
  }

  public boolean hasGDB() {
    return hasGDB;
  }

  /**
   * The first matching branch wins. A branch whose condition includes verifyReadWrite is skipped
   * on a read-only connection, so those types fall through to later branches and reach the final
   * else, which returns an empty Optional. A factory that returns null also ends up as an empty
   * Optional.
   */
  @Override
  public Optional<Tool> createTool(final ToolParameters toolParameters,
                                   final ResultProvider resultProvider,
                                   final ExecutionType executionType) {
    Tool tool;
    if (toolParameters instanceof AddDataParameters) {
      // The WORKSPACE requirement is asserted before the tool is built, so the check happens even
      // when construction would otherwise succeed.
      executionType.requires(WORKSPACE);
      tool = createAddData((AddDataParameters) toolParameters);
    } else if (toolParameters instanceof AggregateParameters) {
      tool = createAggregate((AggregateParameters) toolParameters, resultProvider);
    } else if (toolParameters instanceof TimeSeriesParameters) {
      tool = createTimeseries((TimeSeriesParameters) toolParameters, resultProvider);
    } else if (toolParameters instanceof STLParameters) {
      tool = createSTLTool((STLParameters) toolParameters, resultProvider);
    } else if (toolParameters instanceof ForecastParameters) {
      tool = createForecastTool((ForecastParameters) toolParameters, resultProvider);
    } else if (toolParameters instanceof CalcFieldParameters) {
      tool = createCalculateFieldTool(resultProvider, (CalcFieldParameters) toolParameters);
    } else if (toolParameters instanceof JoinParameters) {
      tool = createJoinTool((JoinParameters) toolParameters, executionType, resultProvider);
    } else if (toolParameters instanceof HistogramParameters) {
      tool = createHistogramTool((HistogramParameters) toolParameters, resultProvider);
    } else if (toolParameters instanceof BoxPlotParameters) {
      tool = createBoxPlotTool((BoxPlotParameters) toolParameters, resultProvider);
    } else if (toolParameters instanceof TrendLineParameters) {
      tool = createTrendlineTool((TrendLineParameters) toolParameters, resultProvider);
    } else if (toolParameters instanceof LocateParameters && ((LocateParameters<?>) toolParameters).getParams() instanceof LocateParameters.LocateCoordinateParameters && verifyReadWrite(toolParameters)) {
      executionType.requires(WORKSPACE);
      tool = createLocateTool((LocateParameters) toolParameters, resultProvider);
    } else if (toolParameters instanceof OLSParameters) {
      tool = createOLSTool((OLSParameters) toolParameters, resultProvider);
    } else if (toolParameters instanceof GenerateRendererParameters) {
      tool = createGenerateRendererTool((GenerateRendererParameters) toolParameters, resultProvider);
    } else if (toolParameters instanceof FilterParameters) {
      FilterParams params = ((FilterParameters) toolParameters).getParams();
      // A filter against a spatial dataset needs WORKSPACE execution and write access. A
      // non-spatial filter is built on any connection.
      boolean spatialDatasetFilter = params.hasSpatialDatasetFilter();
      if (spatialDatasetFilter) {
        // This is asserted before the permission check. A read-only connection with a spatial
        // filter therefore still registers the WORKSPACE requirement, then gets no tool.
        executionType.requires(WORKSPACE);
      }
      if (!spatialDatasetFilter || verifyReadWrite(toolParameters)) {
        tool = createFilter((FilterParameters) toolParameters, resultProvider, executionType);
      } else {
        // A null tool becomes Optional.empty at the return below, so a read-only spatial filter
        // yields no tool.
        tool = null;
      }
    } else if (toolParameters instanceof SpatialAggregateParameters && verifyReadWrite(toolParameters)) {
      executionType.requires(WORKSPACE);
      tool = createSpatialAggregateTool((SpatialAggregateParameters) toolParameters, resultProvider);
    } else if (toolParameters instanceof BufferParameters && verifyReadWrite(toolParameters)) {
      executionType.requires(WORKSPACE);
      tool = createBufferTool((BufferParameters) toolParameters, resultProvider);
    } else if (toolParameters instanceof SnapshotParameters && verifyReadWrite(toolParameters)) {
      executionType.requires(WORKSPACE);
      tool = createSnapshotTool((SnapshotParameters) toolParameters, resultProvider);
    } else if (toolParameters instanceof CalcDensityParameters && verifyReadWrite(toolParameters)) {
      executionType.requires(WORKSPACE);
      tool = createCalcDensityTool((CalcDensityParameters) toolParameters, resultProvider);
    } else if (toolParameters instanceof AddFeatureSetParameters && verifyReadWrite(toolParameters)) {
      executionType.requires(WORKSPACE);
      tool = createAddFeatureSet((AddFeatureSetParameters) toolParameters);
    } else if (toolParameters instanceof CreateTableParameters && verifyReadWrite(toolParameters)) {
      executionType.requires(WORKSPACE);
      tool = createTableTool((CreateTableParameters) toolParameters);
    } else if (toolParameters instanceof AppendParameters) {
      // No permission check happens at this level. On a read-only connection, createAppendTool
      // throws from getInsertService instead of declining.
      tool = createAppendTool((AppendParameters) toolParameters, resultProvider);
    } else if (toolParameters instanceof CopyParameters) {
      // The permission check lives inside createCopyTool, which returns null on a read-only
      // connection.
      tool = createCopyTool((CopyParameters) toolParameters, resultProvider, datasetImporter);
    } else if (toolParameters instanceof AppendGeometryParameters && verifyReadWrite(toolParameters)) {
      // These geometry branches require write access but do not assert WORKSPACE execution, unlike
      // the other write-gated branches above.
      tool = createAppendGeometryTool((AppendGeometryParameters) toolParameters, resultProvider);
    } else if (toolParameters instanceof GeometricPropertiesParameters && verifyReadWrite(toolParameters)) {
      tool = createGeometricPropertiesTool((GeometricPropertiesParameters) toolParameters, resultProvider);
    } else if (toolParameters instanceof MeanCenterParameters) {
      tool = createMeanCenterTool((MeanCenterParameters) toolParameters, resultProvider, datasetImporter);
    } else if (toolParameters instanceof CheckGeometricPropertiesSupportParameters && verifyReadWrite(toolParameters)) {
      tool = createCheckGeometricPropertiesSupportTool((CheckGeometricPropertiesSupportParameters) toolParameters, resultProvider);
    } else if (toolParameters instanceof MovingAverageParameters) {
      tool = createMovingAverageTool(resultProvider, (MovingAverageParameters) toolParameters);
    } else {
      return Optional.empty();
    }
    // Factories may return null to decline, for example a cross-connector append or a read-only
    // copy or join. ofNullable turns that into an empty Optional.
    return Optional.ofNullable(tool);
  }

  protected Tool createTableTool(CreateTableParameters createTableParameters) {
    return new CreateTableTool(sqlRunner, createTableParameters, getId());
  }

  /**
   * Appends only into a table that this connector created: the CreateTableResult's connector id
   * must equal getId(). Any other table returns null, which means no tool.
   */
  protected Tool createAppendTool(final AppendParameters appendParameters, final ResultProvider resultProvider) {
    String datasetId = appendParameters.getParams().getDataset();
    CreateTableResult table = resultProvider.get(datasetId, CreateTableResult.class);
    if (getId().equals(table.getConnectorId())) {
      return new AppendTool<>(getInsertService(), datasetId, table, appendParameters);
    }
    return null;
  }

  private CheckGeometricPropertiesSupportTool createCheckGeometricPropertiesSupportTool(CheckGeometricPropertiesSupportParameters toolParameters,
                                                                                        ResultProvider resultProvider) {
    Dataset<? extends Field> ds = getDataset(resultProvider, toolParameters.getParams().getDataset());
    return new CheckGeometricPropertiesSupportTool(ds, toolParameters.getParams(), sqlRunner);
  }

  protected Tool createGeometricPropertiesTool(GeometricPropertiesParameters toolParameters,
                                               ResultProvider resultProvider) {
    Dataset<? extends Field> ds = getDataset(resultProvider, toolParameters.getParams().getDataset());
    return new GeometricPropertiesTool(ds, toolParameters.getParams(), datasetImporter, sqlRunner, indexService);
  }

  protected Tool createAddData(AddDataParameters toolParameters) {
    // This uses a fresh extent service over the shared runner, not the extentService field.
    return new AddDataTool(toolParameters, catalogService, new OracleExtentService(sqlRunner));
  }

  private AddFeatureSetTool createAddFeatureSet(AddFeatureSetParameters toolParameters) {
    // The importer is given the raw data source, not the runner, along with the shared index and
    // spatial reference services and this connector's id.
    return new AddFeatureSetTool(new FeatureSetImporter(toolParameters.getParams().getFeatureSet(),
                                                        dataSource,
                                                        indexService,
                                                        oracleSpatialReferenceService,
                                                        getId(),
                                                        targetSpatialType));
  }

  private AggregateTool createAggregate(AggregateParameters parameters, ResultProvider provider) {
    return new AggregateTool(parameters,
                             provider,
                             datasetImporter,
                             fuzzyMatch);
  }

  private Tool createCalculateFieldTool(ResultProvider resultProvider, CalcFieldParameters toolParameters) {
    Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
    return new CalcFieldTool(dataset, toolParameters.getParams().getCalculations(), getSqlRunner(), version, fuzzyMatch);
  }

  private Tool createMovingAverageTool(ResultProvider resultProvider, MovingAverageParameters toolParameters) {
    Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
    return new MovingAverageTool(dataset, toolParameters, datasetImporter);
  }

  /**
   * The datasetImporter parameter shadows the field. createTool passes the field itself, so it is
   * the same object.
   */
  private Tool createCopyTool(CopyParameters parameters, ResultProvider resultProvider, DatasetImporterOracle datasetImporter) {
    // Copy needs write access. A read-only connection returns null before the dataset is even
    // looked up.
    if (!hasWritePermission) {
      return null;
    }
    Dataset<? extends Field> ds = getDataset(resultProvider, parameters.getParams().getDataset());
    return new CopyTool(ds, datasetImporter);
  }

  /**
   * All joins are refused on release 11. A spatial join also needs write access and WORKSPACE
   * execution, while a non-spatial join is allowed to go on to the connector check below.
   */
  private Tool createJoinTool(JoinParameters toolParameters, ExecutionType executionType, ResultProvider resultProvider) {
    boolean spatialDatasetJoin = toolParameters.getParams().hasSpatialJoin();
    if (getRelease(version.getRelease()) != ORACLE_RELEASE_11 &&
        (!spatialDatasetJoin || verifyReadWrite(toolParameters))) {
      if (spatialDatasetJoin) {
        executionType.requires(WORKSPACE);
      }
      JoinParameters.Params joinParameters = toolParameters.getParams();
      // Only the first entry of the join list is used. An empty list makes List.get(0) throw
      // IndexOutOfBoundsException.
      JoinParameters.JoinInfo join = joinParameters.getJoin()
                                                   .get(0);
      Dataset<? extends Field> left = getDataset(resultProvider, joinParameters.getLeftDataset());
      Dataset<? extends Field> right = getDataset(resultProvider,
                                                  joinParameters.getJoin()
                                                                .get(0)
                                                                .getRightDataset());
      // A read-only connection can only join datasets that both live in this connection
      boolean canExecute = hasWritePermission() || (getId()
                                                        .equals(left.getConnectorId()) && getId().equals(right.getConnectorId()));
      // For example, on a read-only connection, a non-spatial join where the right dataset belongs
      // to another connector gives canExecute false, so no tool is returned. With write access the
      // tool is built regardless of where the datasets live.
      return canExecute ? new JoinTool(left,
                                       right,
                                       join,
                                       sqlRunner,
                                       indexService,
                                       extentService,
                                       cardinalityService,
                                       projectService,
                                       datasetImporter, fuzzyMatch) : null;
    }
    return null;
  }

  private Tool createTimeseries(TimeSeriesParameters parameters, ResultProvider provider) {
    Dataset<? extends Field> dataset = getDataset(provider, parameters.getParams().getDataset());
    // The time series tool gets a fresh time interval service over the shared runner, plus the
    // version for release-specific behaviour.
    return new TimeseriesTool(dataset,
                              version,
                              parameters,
                              new OracleTimeIntervalService(sqlRunner),
                              indexService,
                              datasetImporter);
  }

  private Tool createSTLTool(STLParameters parameters, ResultProvider provider) {
    Dataset<? extends Field> dataset = getDataset(provider, parameters.getParams().getDataset());
    return new STLTool(dataset, parameters, sqlRunner, getId());
  }

  private Tool createForecastTool(ForecastParameters parameters, ResultProvider provider) {
    Dataset<? extends Field> dataset = getDataset(provider, parameters.getParams().getDataset());
    return new ForecastTool(dataset, parameters, sqlRunner, getId());
  }

  protected Tool createBoxPlotTool(BoxPlotParameters parameters, ResultProvider provider) {
    Dataset<? extends Field> dataset = getDataset(provider, parameters.getParams().getDataset());
    return new BoxPlotTool(dataset, parameters.getParams(), datasetImporter);
  }

  protected Tool createHistogramTool(HistogramParameters parameters, ResultProvider provider) {
    Dataset<? extends Field> dataset = getDataset(provider, parameters.getParams().getDataset());
    return new HistogramTool(dataset, parameters, datasetImporter);
  }

  private Tool createTrendlineTool(TrendLineParameters toolParameters, ResultProvider resultProvider) {
    Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
    // The polynomial tool is used only when the type is not EXPONENTIAL and an order other than 1
    // is given. For example, a non-exponential type with order 2 is polynomial, while order null,
    // order 1, or an exponential type with order 3 all use the linear tool.
    if (toolParameters.getParams().getType() != TrendLineParameters.TrendLineType.EXPONENTIAL &&
        toolParameters.getParams().getOrder() != null &&
        toolParameters.getParams().getOrder() != 1) {
      return new TrendlineToolPolynomial(dataset, toolParameters, getSqlRunner(), datasetImporter);
    } else {
      return new TrendlineToolLinear(dataset, toolParameters, getSqlRunner());
    }
  }

  private Tool createOLSTool(OLSParameters toolParameters, ResultProvider resultProvider) {
    Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
    return new OLSTool(dataset, toolParameters, getSqlRunner(), datasetImporter);
  }

  private Tool createLocateTool(LocateParameters toolParameters, ResultProvider resultProvider) {
    // This cast holds because createTool routes here only after checking that getParams() is a
    // LocateCoordinateParameters.
    LocateParameters.LocateCoordinateParameters params = (LocateParameters.LocateCoordinateParameters) toolParameters.getParams();
    Dataset<? extends Field> ds = getDataset(resultProvider, toolParameters.getParams().getDataset());
    return new LocateCoordinatesToolOracle(ds, params, sqlRunner, indexService, targetSpatialType, datasetImporter);
  }

  private Tool createGenerateRendererTool(GenerateRendererParameters toolParameters, ResultProvider resultProvider) {
    Dataset<? extends Field> ds = getDataset(resultProvider, toolParameters.getParams().getDataset());
    return new GenerateRendererTool(ds, toolParameters.getParams().getClassificationDef(), sqlRunner, datasetImporter);
  }

  private FilterTool createFilter(FilterParameters toolParameters, ResultProvider provider, ExecutionType executionType) {
    // The input dataset comes from getInDataset(), not getDataset(), unlike most other tools here.
    Dataset<? extends Field> ds = getDataset(provider, toolParameters.getParams().getInDataset());
    return new FilterTool(toolParameters,
                          provider,
                          extentService,
                          projectService,
                          sqlRunner,
                          executionType,
                          ds,
                          datasetImporter,
                          fuzzyMatch,
                          targetSpatialType, version);
  }

  private Tool createSpatialAggregateTool(SpatialAggregateParameters toolParameters, ResultProvider resultProvider) {
    SpatialAggregateParameters.Params params = toolParameters.getParams();
    Dataset<? extends Field> dataset = getDataset(resultProvider, params.getDataset());
    Dataset<? extends Field> polygonDataset = getDataset(resultProvider, params.getPolygonDataset());
    // The lambda ignores its argument and makes a new identifier with the fixed T$IN_SP_AGGR_
    // prefix on each call. Both the point dataset and the polygon dataset are resolved from the
    // provider.
    return new SpatialAggregateTool(params,
                                    dataset,
                                    polygonDataset,
                                    sqlRunner,
                                    f -> OracleUtils.generateRandomIdentifier("T$IN_SP_AGGR_", 10),
                                    projectService,
                                    extentService,
                                    indexService,
                                    targetSpatialType,
                                    datasetImporter);
  }

  private static Tool createBufferTool(BufferParameters toolParameters, ResultProvider resultProvider) {
    return null;
  }

  private Tool createSnapshotTool(SnapshotParameters toolParameters, ResultProvider resultProvider) {
    // The input dataset id is read straight from the parameters, not from a nested params object.
    Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getInDataset());
    return new SnapshotToolOracle(toolParameters, dataset, sqlRunner, datasetImporter, dataSource, indexService, targetSpatialType, version);
  }

  private Tool createCalcDensityTool(CalcDensityParameters toolParameters, ResultProvider resultProvider) {
    String datasetId = toolParameters.getParams().getDataset();
    // The dataset is looked up as an OracleDataset, not as a generic Dataset, and the tool also
    // receives the request service from the shared service bundle.
    return new CalcDensityToolOracle(services.requestService(),
                                     resultProvider.get(datasetId, OracleDataset.class),
                                     toolParameters,
                                     datasetImporter,
                                     dataSource,
                                     indexService);
  }

  private Tool createAppendGeometryTool(AppendGeometryParameters toolParameters, ResultProvider resultProvider) {
    AppendGeometryParameters.Params params = toolParameters.getParams();
    Dataset<? extends Field> dataset = getDataset(resultProvider, params.getDataset());
    Dataset<? extends Field> appendDataset = getDataset(resultProvider, params.getGeometryDataset());
    return new AppendGeometryTool(dataset, appendDataset, toolParameters, sqlRunner, datasetImporter, indexService);
  }

  private MeanCenterTool createMeanCenterTool(MeanCenterParameters toolParameters, ResultProvider resultProvider, DatasetImporterOracle datasetImporter) {
    Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
    return new MeanCenterTool(dataset, toolParameters, datasetImporter);
  }

  @Override
  public void deleteReferences(List<Reference> references) {
    // groupingBy never creates empty groups, so a list that is present holds at least one
    // reference. Only TABLE references are acted on; every other type is grouped and then ignored.
    Map<Reference.Type, List<Reference>> referenceByType = references.stream().collect(groupingBy(Reference::getType));

    List<Reference> tableReferences = referenceByType.remove(Reference.Type.TABLE);
    if (tableReferences != null) {
      // Only the names are passed on, so any other reference data plays no part in the drop.
      dropTablesAndViews(tableReferences.stream().map(Reference::getName).collect(toList()));
    }
  }

  /**
   * Binds one ? placeholder per table name instead of inlining the names. For example, names [A,
   * B] produce IN (?,?), with A and B bound in the list's iteration order.
   */
  public static void dropSpatialIndexRefs(Collection<String> tableNames, SQLRunner sqlRunner) {
    String sql = new StringTemplate("DELETE FROM USER_SDO_GEOM_METADATA  WHERE TABLE_NAME IN (${names})").put("names",
                                                                                                              tableNames.stream()
                                                                                                                        .map(f -> "?")
                                                                                                                        .collect(joining(",")))
                                                                                                          .build();
    sqlRunner.execute(sql,
                      new ArrayList(tableNames),
                      noop());
  }

  public static void dropTablesAndViews(Collection<String> tableNames, SQLRunner sqlRunner) {
    // Each name is wrapped in single quotes with embedded quotes doubled, because these names are
    // inlined into the PL/SQL text. For example, O'X becomes 'O''X', and [A, B] becomes 'A', 'B'.
    String names = tableNames.stream()
                             .map(s -> "'" + s.replace("'", "''") + "'")
                             .collect(joining(", "));
    // An empty collection joins to an empty string, so no SQL is executed at all.
    if (names != null && !names.isEmpty()) {
      // Only names that match rows in user_tables are dropped; other names are skipped silently.
      // Each drop runs in its own block and double-quotes the stored name, so case is kept. An
      // error with SQLCODE -942 is ignored and the loop continues, but any other error is
      // re-raised and ends the remaining drops.
      String sql = new StringTemplate("begin " +
                                      "for rec in ( " +
                                      " select table_name from user_tables " +
                                      " where table_name IN (${names}) " +
                                      ") loop " +
                                      " BEGIN " +
                                      " execute immediate 'drop table \"' || rec.table_name || '\"'; " +
                                      " EXCEPTION  " +
                                      " WHEN OTHERS THEN    " +
                                      " IF SQLCODE != -942 THEN RAISE;  " +
                                      " END IF; " +
                                      " END; end loop;end;").put("names", names)
                                                            .build();
      sqlRunner.execute(sql,
                        noop());
    }
  }

  /**
   * Drops the tables first and then deletes the matching USER_SDO_GEOM_METADATA rows, both through
   * the shared runner.
   */
  private void dropTablesAndViews(Collection<String> tableNames) {
    dropTablesAndViews(tableNames, sqlRunner);
    dropSpatialIndexRefs(tableNames, sqlRunner);
  }

  /**
   * Returns false on a read-only connection and logs the tool type at trace level. In createTool,
   * false makes the gated branch fall through, so the tool is not built by this connector.
   */
  private boolean verifyReadWrite(ToolParameters toolParameters) {
    if (!hasWritePermission) {
      LOG.trace(
          "Read-only connection to Oracle database [{}]. Data might get copied to different database to execute tool [{}]",
          getId(),
          toolParameters.getClass()
                        .getSimpleName());
      return false;
    }
    return true;
  }

  @Override
  public Result afterGetResultFromWorkspace(Result result, String connectorId) {
    // ADS dataset results are upgraded with Oracle dialect support over this connector's data
    // source. Any other result is returned unchanged, and connectorId is not consulted.
    if (result instanceof AdsDataset) {
      return new OracleAdsUpgrader((AdsDataset) result, new OracleSupportImpl(getDataSource()), sqlRunner).upgrade();
    }
    return result;
  }
}
